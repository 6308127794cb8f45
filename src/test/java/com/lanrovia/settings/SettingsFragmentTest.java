/*
 * Robolectric tests of the preference actions on the settings screen. Each builds media with
 * TestMedia and SettingsScreen, then asserts on the stored preference, the checkbox, the library
 * database, sticky EventBus events and toasts. Background work such as tag writing, scans and
 * location updates is awaited with until, while dialog and fingerprint steps finish with idle.
 * Fingerprint prompts are driven through Reprint.setDevice and Reprint.setResult. The
 * LisbonGeocoder shadow answers place lookups in the two location tests that install it through
 * Config.
 */
package com.lanrovia.settings;

import android.location.Address;
import android.location.Geocoder;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.ajalt.reprint.core.Reprint;
import com.lanrovia.App;
import com.lanrovia.AppState;
import com.lanrovia.TestMedia;
import com.lanrovia.utils.AppEvent;
import com.lanrovia.utils.AppPrefs;
import com.lanrovia.utils.ExifReader;
import com.lanrovia.utils.MediaScanner;
import com.seltatra.lanrovia.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import seltatra.com.lanrovia.model.Photo;
import seltatra.com.lanrovia.model.PhotoAlbum;

import static com.lanrovia.AppState.until;
import static com.lanrovia.settings.SettingsScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Rule public final AppState appState = new AppState();

    /** A geocoder that knows one place, as the device's geocoding service would answer. */
    @Implements(Geocoder.class)
    public static class LisbonGeocoder {
        /**
         * Replaces Geocoder.getFromLocation only in tests whose Config names this shadow.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Always returns exactly one address and ignores max. A point within 0.01 degrees of
            // latitude 38.72 and longitude -9.14 gets the locality Lisbon; for example, 38.7223,
            // -9.1393 is off by 0.0023 and 0.0007. Any other point, such as 37.02, -7.93, gets
            // only the sub-admin area Algarve, which lets a test see the fallback from locality to
            // area.
            Address address = new Address(Locale.getDefault());
            if (Math.abs(latitude - 38.72) < 0.01 && Math.abs(longitude + 9.14) < 0.01) {
                address.setLocality("Lisbon");
            } else {
                address.setSubAdminArea("Algarve");
            }
            return Collections.singletonList(address);
        }
    }

    /**
     * Throws ClassCastException if the key belongs to a preference that is not a checkbox.
     */
    static CheckBoxPreference box(SettingsActivity activity, int keyRes) {
        return (CheckBoxPreference) fragment(activity).findPreference(activity.getString(keyRes));
    }

    /**
     * Checks by its title that the newest dialog is the expected confirmation, presses its
     * positive button and runs the main looper. Background work started by the button may still be
     * going when this returns.
     */
    static MaterialDialog confirm(String title) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, dialog.getTitleView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        return dialog;
    }

    @Test
    public void addTagsToMediaIsStoredAndWriteTagsPutsTheTagsIntoTheFiles() throws Exception {
        // The tag is saved only in the database and the albums are reloaded, so the file itself
        // holds no tag until the write action runs.
        File trip = album("Trip");
        Photo photo = App.getInstance().getMediaLoader().getPhotoByPath(new File(trip, "a.jpg").getPath());
        photo.addTag("beach");
        App.getInstance().getMediaLoader().updateTagsBatch(Collections.singletonList(photo));
        App.getInstance().reloadAlbums();
        SettingsActivity activity = open();

        // Enabling the option changes the box and the stored preference at once, and shows a toast
        // recommending a media scan.
        tap(activity, R.string.pref_add_tags_media);
        assertTrue(box(activity, R.string.pref_add_tags_media).isChecked());
        assertTrue(AppPrefs.isAddTagsMedia());
        assertEquals("We recommended to run a MediaScan after enabling this feature", ShadowToast.getTextOfLatestToast());

        tap(activity, R.string.pref_update_existing_tags);
        confirm("This will write existing tags to images and might slow down the device for about 5-10 minutes. Are you sure you want to continue?");
        // A new Photo with only its path set is filled from the file's EXIF, so the check sees
        // what was written into the file rather than the database copy.
        until(() -> {
            Photo read = new Photo();
            read.setPath(photo.getPath());
            ExifReader.readMetadata(read);
            return read.getTags().contains("beach");
        });
    }

    @Test
    public void showHiddenAlbumsAndDirectoriesAreStoredAndTheListsFollowThem() throws Exception {
        album("Trip");
        File hidden = album("Hidden");
        // The .nomedia file is created after the first scan, so the folder is scanned again to
        // record it.
        new File(hidden, ".nomedia").createNewFile();
        MediaScanner.scanFileOrDirectory(hidden, null, null, false);
        album(".Secret");
        SettingsActivity activity = open();
        tap(activity, R.string.pref_view_included);
        MaterialDialog list = (MaterialDialog) ShadowDialog.getLatestDialog();
        // With both hidden options off, only Trip is listed; Hidden and .Secret are left out.
        assertEquals(1, list.getRecyclerView().getAdapter().getItemCount());
        assertEquals("Show Hidden", list.getActionButton(DialogAction.NEUTRAL).getText().toString());
        list.dismiss();

        tap(activity, R.string.pref_show_hidden_albums);
        assertTrue(AppPrefs.isShowHiddenAlbums());
        // removeStickyEvent proves that the first toggle posted LibraryChanged and also clears it,
        // so the next check shows that the second toggle posts its own.
        assertNotNull(EventBus.getDefault().removeStickyEvent(AppEvent.LibraryChanged.class));
        tap(activity, R.string.pref_show_hidden_directories);
        assertTrue(AppPrefs.isShowHiddenDirectories());
        assertNotNull(EventBus.getDefault().getStickyEvent(AppEvent.LibraryChanged.class));

        tap(activity, R.string.pref_view_included);
        list = (MaterialDialog) ShadowDialog.getLatestDialog();
        // With both options on, all three folders are listed, and a reload keeps all three albums.
        assertEquals(3, list.getRecyclerView().getAdapter().getItemCount());
        assertNotNull(item(list.getRecyclerView(), "Hidden"));
        assertNotNull(item(list.getRecyclerView(), ".Secret"));
        App.getInstance().reloadAlbums();
        assertEquals(3, App.getInstance().getAlbums().size());
    }

    @Test
    @Config(shadows = LisbonGeocoder.class)
    public void updateLocationsNamesThePlacesOfPhotosWithoutOne() throws Exception {
        File jpeg = TestMedia.image("Trip", "a.jpg", 40, 30);
        TestMedia.exif(jpeg, "2020:05:01 10:00:00", 38.7223, -9.1393);
        MediaScanner.scanFileOrDirectory(jpeg.getParentFile(), null, null, false);
        // Before the update the photo's source reads unknown, although its EXIF has coordinates.
        assertEquals("unknown", App.getInstance().getMediaLoader().getPhotoByPath(jpeg.getPath()).getSource());
        SettingsActivity activity = open();

        tap(activity, R.string.pref_update_location);
        confirm("Update location information for all media files?");
        // 38.7223, -9.1393 falls inside the shadow's Lisbon box, so the source becomes that
        // locality.
        until(() -> "Lisbon".equals(App.getInstance().getMediaLoader().getPhotoByPath(jpeg.getPath()).getSource()));
    }

    @Test
    public void fullMediaScanFindsTheMediaOfTheWholeDevice() throws Exception {
        File trip = album("Trip");
        // Trip stays on disk but leaves the database, while Gone stays in the database but leaves
        // the disk; the full scan has to undo both.
        App.getInstance().getMediaLoader().deleteAlbum(App.getInstance().getMediaLoader().getAlbumByPath(trip.getPath(), false));
        File gone = album("Gone");
        new File(gone, "a.jpg").delete();
        gone.delete();
        SettingsActivity activity = open();

        tap(activity, R.string.pref_full_media_scan);
        confirm("This will slow down the device for about 5-10 minutes. Are you sure you want to continue?");
        until(() -> {
            PhotoAlbum album = App.getInstance().getMediaLoader().getAlbumByPath(trip.getPath(), true);
            return album != null && album.getPhotos().size() == 1;
        });
        // Gone is polled separately because its removal may finish after Trip is back.
        until(() -> App.getInstance().getMediaLoader().getAlbumByPath(gone.getPath(), false) == null);
    }

    @Test
    public void theFingerprintLockTurnsOnAfterAFingerAndHiddenAlbumsOpenOnlyAfterASuccess() {
        Reprint.setDevice(true, true);
        SettingsActivity activity = open();
        tap(activity, R.string.pref_use_fingerprint);
        // With a fingerprint device, the tap opens a prompt and leaves the box unchecked until a
        // result arrives.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(box(activity, R.string.pref_use_fingerprint).isChecked());
        // Setting the result and idling completes the pending prompt: success shows a toast,
        // closes the prompt and checks the box.
        Reprint.setResult(true);
        idle();
        assertEquals("Fingerprint verified!", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(box(activity, R.string.pref_use_fingerprint).isChecked());
        assertTrue(AppPrefs.isUseFingerprint());

        // a new visit is locked again: a wrong finger leaves the hidden albums hidden
        Reprint.setResult(null);
        activity = open();
        tap(activity, R.string.pref_show_hidden_albums);
        Reprint.setResult(false);
        idle();
        assertEquals("Fingerprint failed!", ShadowToast.getTextOfLatestToast());
        // A failed finger leaves the prompt open; it is dismissed first, and the box, the
        // preference and the event are checked after that.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertFalse(box(activity, R.string.pref_show_hidden_albums).isChecked());
        assertFalse(AppPrefs.isShowHiddenAlbums());
        assertNull(EventBus.getDefault().getStickyEvent(AppEvent.LibraryChanged.class));

        Reprint.setResult(null);
        tap(activity, R.string.pref_show_hidden_albums);
        Reprint.setResult(true);
        idle();
        // Success now turns hidden albums on and posts LibraryChanged, as happens when the lock is
        // off.
        assertTrue(box(activity, R.string.pref_show_hidden_albums).isChecked());
        assertTrue(AppPrefs.isShowHiddenAlbums());
        assertNotNull(EventBus.getDefault().getStickyEvent(AppEvent.LibraryChanged.class));
    }

    @Test
    @Config(shadows = LisbonGeocoder.class)
    public void updateLocationsFallsBackToTheAreaAndSkipsPhotosWithoutCoordinates() throws Exception {
        File folder = album("Trip");
        File faro = TestMedia.image("Trip", "faro.jpg", 40, 30);
        // 37.02, -7.93 lies outside the Lisbon box, so the geocoder gives only the Algarve area
        // and the source falls back to it.
        TestMedia.exif(faro, "2020:05:01 10:00:00", 37.02, -7.93);
        MediaScanner.scanFileOrDirectory(folder, null, null, false);
        SettingsActivity activity = open();

        tap(activity, R.string.pref_update_location);
        confirm("Update location information for all media files?");
        until(() -> "Algarve".equals(App.getInstance().getMediaLoader().getPhotoByPath(faro.getPath()).getSource()));
        // The a.jpg that album made has no coordinates, so it is skipped and its source stays
        // unknown.
        assertEquals("unknown", App.getInstance().getMediaLoader().getPhotoByPath(new File(folder, "a.jpg").getPath()).getSource());
    }

    @Test
    public void theLockNeedsAFingerprintDeviceAndTheRightFinger() {
        SettingsActivity activity = open();
        tap(activity, R.string.pref_use_fingerprint);
        // Before Reprint.setDevice is called, the tap only shows a toast: no prompt opens and
        // nothing is turned on.
        assertEquals("No fingerprints registered!", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(box(activity, R.string.pref_use_fingerprint).isChecked());
        assertFalse(AppPrefs.isUseFingerprint());

        Reprint.setDevice(true, true);
        tap(activity, R.string.pref_use_fingerprint);
        // A wrong finger shows a failure toast, and the box stays off even after the prompt is
        // dismissed.
        Reprint.setResult(false);
        idle();
        assertEquals("Fingerprint failed!", ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertFalse(box(activity, R.string.pref_use_fingerprint).isChecked());
        assertFalse(AppPrefs.isUseFingerprint());
    }

    @Test
    public void withTheLockOnAndNoFingerprintLeftHiddenAlbumsAndDirectoriesStayHidden() {
        // The lock is stored as on before opening, so the screen starts with it on.
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putBoolean(App.getInstance().getString(R.string.pref_use_fingerprint), true).commit();
        SettingsActivity activity = open();
        tap(activity, R.string.pref_show_hidden_albums);
        tap(activity, R.string.pref_show_hidden_directories);
        // Both taps fail the same way without a fingerprint device; the toast checked here is the
        // second tap's, and neither tap opens a prompt or posts an event.
        assertEquals("No fingerprints registered!", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(box(activity, R.string.pref_show_hidden_albums).isChecked());
        assertFalse(AppPrefs.isShowHiddenAlbums() || AppPrefs.isShowHiddenDirectories());
        assertNull(EventBus.getDefault().getStickyEvent(AppEvent.LibraryChanged.class));
    }

    @Test
    public void withTheLockOnHiddenDirectoriesAndTheShowHiddenButtonWaitForAFinger() throws Exception {
        album(".Secret");
        Reprint.setDevice(true, true);
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putBoolean(App.getInstance().getString(R.string.pref_use_fingerprint), true).commit();
        SettingsActivity activity = open();

        tap(activity, R.string.pref_show_hidden_directories);
        // With the lock on, turning on hidden directories waits for a finger, and dismissing the
        // prompt leaves the option off.
        assertFalse(box(activity, R.string.pref_show_hidden_directories).isChecked());
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertFalse(AppPrefs.isShowHiddenDirectories());

        tap(activity, R.string.pref_view_included);
        MaterialDialog list = (MaterialDialog) ShadowDialog.getLatestDialog();
        // .Secret is the only album and it is hidden, so the list starts empty.
        assertEquals(0, list.getRecyclerView().getAdapter().getItemCount());
        // The Show Hidden button also asks for a finger, and hidden albums stay off until the
        // result arrives.
        list.getActionButton(DialogAction.NEUTRAL).performClick();
        idle();
        assertFalse(AppPrefs.isShowHiddenAlbums());
        Reprint.setResult(true);
        idle();
        // On success the list dialog is shown again, now with .Secret, and both hidden options are
        // on.
        list = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Included Albums", list.getTitleView().getText().toString());
        assertNotNull(item(list.getRecyclerView(), ".Secret"));
        assertTrue(AppPrefs.isShowHiddenDirectories() && AppPrefs.isShowHiddenAlbums());
    }

    @Test
    public void addTagsToMediaWaitsForTheCardAndSwitchingOffIsKept() throws Exception {
        cardAlbum("Card");
        SettingsActivity activity = open();
        tap(activity, R.string.pref_add_tags_media);
        // An album on a card without granted access stops the enabling at an access dialog,
        // leaving both the box and the preference off.
        assertEquals("SD card access needed", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        assertFalse(box(activity, R.string.pref_add_tags_media).isChecked());
        assertFalse(AppPrefs.isAddTagsMedia());

        // With the option stored as on, a tap turns it off without asking for card access.
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putBoolean(App.getInstance().getString(R.string.pref_add_tags_media), true).commit();
        activity = open();
        tap(activity, R.string.pref_add_tags_media);
        assertFalse(box(activity, R.string.pref_add_tags_media).isChecked());
        assertFalse(AppPrefs.isAddTagsMedia());
    }
}
