/*
 * Checks the folder rows of the included-albums dialog on the settings screen: the eye icon on a
 * row hides an album by creating a .nomedia file and shows it again by deleting it, keeping the
 * media loader's flag in step. SettingsScreen supplies album, cardAlbum, open, tap and item, and
 * until polls the icon after each click.
 */
package com.lanrovia.settings;

import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lanrovia.App;
import com.lanrovia.AppState;
import com.seltatra.lanrovia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static com.lanrovia.AppState.until;
import static com.lanrovia.settings.SettingsScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FolderAdapterTest {

    @Rule public final AppState appState = new AppState();

    /**
     * Reads the resource id the view's current drawable was created from, so icons are compared as
     * drawable ids.
     */
    static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theEyeIconHidesAndShowsAnIncludedAlbum() throws Exception {
        File trip = album("Trip");
        SettingsActivity activity = open();

        tap(activity, R.string.pref_view_included);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Included Albums", dialog.getTitleView().getText().toString());
        View row = item(dialog.getRecyclerView(), "Trip");
        // The same row can be matched by its full path as well as by its name.
        assertNotNull(item(dialog.getRecyclerView(), trip.getPath()));
        ImageView eye = row.findViewById(R.id.visible_icon);
        assertEquals(R.drawable.eye_visible_vector, icon(eye));

        eye.performClick();
        // The icon changes some time after the click, so the test polls for the invisible eye
        // before checking the file and the stored album.
        until(() -> icon(eye) == R.drawable.eye_invisible_vector);
        assertTrue(new File(trip, ".nomedia").exists());
        assertTrue(App.getInstance().getMediaLoader().getAlbumByPath(trip.getPath(), false).isNoMediaFolder());

        // A second click reverses both: the .nomedia file is removed and the flag cleared.
        eye.performClick();
        until(() -> icon(eye) == R.drawable.eye_visible_vector);
        assertFalse(new File(trip, ".nomedia").exists());
        assertFalse(App.getInstance().getMediaLoader().getAlbumByPath(trip.getPath(), false).isNoMediaFolder());
    }

    @Test
    public void anAlbumOnTheCardAsksForTheCardFirstAndADotFolderIsDimmed() throws Exception {
        File card = cardAlbum("Card");
        File secret = album(".Secret");
        SettingsActivity activity = open();
        // Showing hidden directories is switched on before the dialog opens, so .Secret has a row;
        // its eye is fixed at invisible, disabled and drawn at half alpha.
        tap(activity, R.string.pref_show_hidden_directories);
        tap(activity, R.string.pref_view_included);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();

        ImageView dimmed = item(dialog.getRecyclerView(), ".Secret").findViewById(R.id.visible_icon);
        assertEquals(R.drawable.eye_invisible_vector, icon(dimmed));
        assertFalse(dimmed.isEnabled());
        assertEquals(0.5f, dimmed.getAlpha(), 0f);

        // For an album on the card the eye click asks for card access first and changes nothing
        // yet: no .nomedia file and no flag.
        item(dialog.getRecyclerView(), "Card").findViewById(R.id.visible_icon).performClick();
        idle();
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("SD card access needed", ask.getTitleView().getText().toString());
        assertFalse(new File(card, ".nomedia").exists());
        assertFalse(App.getInstance().getMediaLoader().getAlbumByPath(card.getPath(), false).isNoMediaFolder());
    }
}
