/*
 * Tests the album info dialog that opens from a card's info icon. The tests cover cancelling an
 * exclusion, a hide that fails because the folder is gone, the missing hide switch on a dot
 * folder, and a hidden album being shown again. Each test scans real files created by TestMedia,
 * opens the dialog with Home.info, and checks the result in the dialog, in the database or on
 * disk.
 */
package com.lanrovia.dialogs;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanrovia.App;
import com.lanrovia.AppState;
import com.lanrovia.TestMedia;
import com.lanrovia.albumlist.AlbumListActivity;
import com.lanrovia.albumlist.Home;
import com.seltatra.lanrovia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.lanrovia.AppState.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AlbumInfoDialogTest {

    @Rule public final AppState appState = new AppState();

    @Test
    public void cancellingTheExcludeConfirmationUnchecksItAndKeepsTheAlbum() throws Exception {
        TestMedia.image("Camera", "a.jpg", 40, 30);
        AlbumListActivity activity = Home.startScanned(1);
        CompoundButton exclude = Home.info(activity, 0).findViewById(R.id.album_exclude);
        // Checking exclude opens a confirmation, and NEGATIVE cancels it.
        exclude.performClick();
        idle(100);
        Home.press(DialogAction.NEGATIVE);
        assertFalse(exclude.isChecked());
        assertFalse(App.getInstance().getMediaLoader().getExcludedPaths()
                .contains(new File(TestMedia.dcim(), "Camera").getPath()));
        // After a second of idle time the card is still there, so the cancel did not remove the
        // album later either.
        idle(1000);
        assertEquals(1, Home.grid(activity).getAdapter().getItemCount());
    }

    @Test
    public void aHideThatFailsSaysSoAndClosesTheLoadingDialog() throws Exception {
        File a = TestMedia.image("Camera", "a.jpg", 40, 30);
        AlbumListActivity activity = Home.startScanned(1);
        CompoundButton hidden = Home.info(activity, 0).findViewById(R.id.album_hidden);
        // the folder left the storage; its album is still in the library
        assertTrue(a.delete() && a.getParentFile().delete());
        // Hiding a folder that no longer exists fails; the test waits for the error toast because
        // the work runs in the background.
        hidden.performClick();
        AppState.until(() -> "Something went wrong!".equals(ShadowToast.getTextOfLatestToast()));
        idle(100);
        // The latest dialog is the loading dialog shown for the hide, and it must be closed even
        // though the hide failed.
        MaterialDialog loading = (MaterialDialog) Home.dialog();
        assertEquals("Please wait...", loading.getTitleView().getText().toString());
        assertFalse(loading.isShowing());
    }

    @Test
    public void aDotFolderHasNoHideSwitchAndAHiddenAlbumShownAgainLosesItsNomedia() throws Exception {
        TestMedia.image(".Secret", "s.jpg", 40, 30);
        TestMedia.image("Quiet", "q.jpg", 40, 30);
        File nomedia = new File(TestMedia.dcim(), "Quiet/.nomedia");
        nomedia.createNewFile();
        // Both preferences are turned on so that the .nomedia album and the dot folder each get a
        // card, two cards in all.
        Home.pref(App.getInstance().getString(R.string.pref_show_hidden_albums), true);
        Home.pref(App.getInstance().getString(R.string.pref_show_hidden_directories), true);
        AlbumListActivity activity = Home.startScanned(2);
        // The card order is not fixed here, so the dot folder's index is looked up; with two
        // cards, 1 - secret is the other one.
        int secret = Home.texts(Home.grid(activity), R.id.album_title).indexOf(".Secret");

        View info = Home.info(activity, secret);
        assertEquals(View.GONE, info.findViewById(R.id.album_hidden).getVisibility());
        assertEquals("Hidden folder", ((TextView) info.findViewById(R.id.hidden_title)).getText());
        Home.dialog().dismiss();

        CompoundButton hidden = Home.info(activity, 1 - secret).findViewById(R.id.album_hidden);
        // The .nomedia file makes the hide switch start out checked.
        assertTrue(hidden.isChecked());
        hidden.performClick();
        // Unchecking the switch must first remove the file on disk and then clear the stored
        // album's no-media flag; both happen in the background, so each is polled.
        AppState.until(() -> !nomedia.exists());
        AppState.until(() -> !App.getInstance().getMediaLoader()
                .getAlbumByPath(nomedia.getParent(), false).isNoMediaFolder());
    }
}
