/*
 * Tests the excluded-folders dialog in the settings screen: the order it lists paths in, removing
 * one entry, and what happens when there are none. The helpers album, open, tap, item and idle
 * come from the SettingsScreen static import. item returns the row for a path, or null once that
 * row is gone.
 */
package com.lanrovia.dialogs;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.lanrovia.App;
import com.lanrovia.AppState;
import com.lanrovia.settings.SettingsActivity;
import com.seltatra.lanrovia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import seltatra.com.lanrovia.model.PhotoAlbum;

import static com.lanrovia.AppState.until;
import static com.lanrovia.settings.SettingsScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExcludedFoldersDialogTest {

    @Rule public final AppState appState = new AppState();

    @Test
    public void removingAnExcludedFolderRescansItAndItsAlbumReturns() throws Exception {
        File trip = album("Trip");
        // The album is deleted and its folder excluded, so only a rescan after the exclusion is
        // removed can bring it back.
        App.getInstance().getMediaLoader().deleteAlbum(App.getInstance().getMediaLoader().getAlbumByPath(trip.getPath(), false));
        App.getInstance().getMediaLoader().addExcludedPath(trip.getPath());
        // These two paths differ in case, which tests the sort order; they need not exist on disk.
        App.getInstance().getMediaLoader().addExcludedPath("/storage/ZZ/b");
        App.getInstance().getMediaLoader().addExcludedPath("/storage/aa/c");
        SettingsActivity activity = open();

        tap(activity, R.string.pref_manage_excluded);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Excluded Folders", ((android.widget.TextView) dialog.findViewById(R.id.title)).getText().toString());
        RecyclerView list = dialog.findViewById(R.id.image_options_recycler);
        item(list, trip.getPath());
        // Three rows: Trip and the two paths added above.
        assertEquals(3, list.getChildCount());
        // sorted ignoring case
        assertEquals("/storage/aa/c", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.excluded_title)).getText().toString());
        assertEquals("/storage/ZZ/b", ((android.widget.TextView) list.getChildAt(1).findViewById(R.id.excluded_title)).getText().toString());

        // a second tap while the row animates out removes nothing more
        android.view.View delete = item(list, trip.getPath()).findViewById(R.id.exclude_delete);
        delete.performClick();
        // The second tap comes while the row animates out and must not remove a second entry.
        delete.performClick();
        idle();
        assertNull(item(list, trip.getPath()));
        // The adapter goes from 3 entries to 2; a double removal would leave 1.
        assertEquals(2, list.getAdapter().getItemCount());
        // Removing the exclusion rescans Trip in the background; the test waits until the album is
        // stored again with its one photo.
        until(() -> {
            PhotoAlbum album = App.getInstance().getMediaLoader().getAlbumByPath(trip.getPath(), true);
            return album != null && album.getPhotos().size() == 1;
        });
        // Only Trip left the excluded list, and the dialog stays open for more removals.
        assertEquals(2, App.getInstance().getMediaLoader().getExcludedPaths().size());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void withNoExcludedFolderOnlyAToastShows() {
        SettingsActivity activity = open();
        tap(activity, R.string.pref_manage_excluded);
        assertEquals("No folders added to excluded list!", ShadowToast.getTextOfLatestToast());
        // With an empty list, only a toast appears and no dialog opens.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
