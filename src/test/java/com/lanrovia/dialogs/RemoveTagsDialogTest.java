/*
 * Tests the tag editor opened from the menu. With no tags, both of its actions only show a toast.
 * Deleting the only tag and confirming closes the list, empties the tag table and rescans the
 * albums.
 */
package com.lanrovia.dialogs;


import org.junit.Rule;
import com.lanrovia.AppState;
import com.afollestad.materialdialogs.DialogAction;
import com.lanrovia.App;
import com.lanrovia.TestMedia;
import com.lanrovia.albumlist.AlbumListActivity;
import com.lanrovia.albumlist.Home;
import com.seltatra.lanrovia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.lanrovia.AppState.idle;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RemoveTagsDialogTest {

    @Rule public final AppState appState = new AppState();

    @Test
    public void withNoTagsEditingAndDeletingOnlySayThereAreNone() throws Exception {
        TestMedia.image("Camera", "a.jpg", 40, 30);
        AlbumListActivity activity = Home.startScanned(1);
        Home.menu(activity, R.id.edit_tags);
        Home.press(DialogAction.NEGATIVE);
        assertEquals("No tags to modify", ShadowToast.getTextOfLatestToast());
        // The reset makes the second check prove that NEUTRAL showed its own toast.
        ShadowToast.reset();
        Home.press(DialogAction.NEUTRAL);
        assertEquals("No tags to modify", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletingTheLastTagClosesTheListAndRescans() throws Exception {
        File a = TestMedia.image("Camera", "a.jpg", 40, 30);
        AlbumListActivity activity = Home.startScanned(1);
        Home.tag(a, "Beach", false);
        // b.jpg is added after the scan and is not yet stored, so the later "2 items" subtitle can
        // only come from the rescan that follows the deletion.
        TestMedia.image("Camera", "b.jpg", 40, 30);
        Home.menu(activity, R.id.edit_tags);
        Home.press(DialogAction.NEUTRAL);
        android.app.Dialog list = Home.dialog();
        android.support.v7.widget.RecyclerView rows = list.findViewById(R.id.image_options_recycler);
        Home.layout(rows);
        // The row's delete button removes Beach from the list before POSITIVE confirms the change.
        rows.getChildAt(0).findViewById(R.id.exclude_delete).performClick();
        idle(100);
        Home.press(DialogAction.POSITIVE);
        AppState.until(() -> !list.isShowing());
        assertEquals(asList(), App.getInstance().getMediaLoader().getTags());
        AppState.until(() -> Home.texts(Home.grid(activity), R.id.album_subtitle).equals(asList("2 items")));
    }
}
