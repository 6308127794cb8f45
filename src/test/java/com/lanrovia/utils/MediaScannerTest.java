/*
 * Tests of MediaScanner and MediaScanTask against real files made by TestMedia, checked through
 * the database and through the albums the app reloads. One test follows a first-run scan, a rescan
 * of chosen folders and a full device scan. It checks that a photo's date, size, rotated
 * dimensions and position survive all three. The other checks which folders are dropped, excluded,
 * or flagged as hidden or no-media, and that the default time zone a test changes is restored
 * after each test.
 */
package com.lanrovia.utils;

import android.os.AsyncTask;
import android.support.media.ExifInterface;

import com.lanrovia.App;
import com.lanrovia.AppState;
import com.lanrovia.TestMedia;
import com.lanrovia.database.GalleryDbHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import seltatra.com.lanrovia.model.Photo;
import seltatra.com.lanrovia.model.PhotoAlbum;
import seltatra.com.lanrovia.services.MediaScanTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaScannerTest {

    @Rule public final AppState appState = new AppState();

    private final GalleryDbHelper db = App.getInstance().getMediaLoader();
    /**
     * Captured when the instance is built, before any test changes the default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // The default time zone is global to the JVM, so it is put back after every test.
        TimeZone.setDefault(zone);
    }

    /** A photo as the album list shows it after the app reloads its albums from the database. */
    private static Photo shown(File file) {
        // Reloads on every call and searches every album, returning null when no album shows the
        // file.
        App.getInstance().reloadAlbums();
        for (PhotoAlbum album : App.getInstance().getAlbums()) {
            for (Photo photo : album.getPhotos()) {
                if (photo.getPath().equals(file.getPath())) {
                    return photo;
                }
            }
        }
        return null;
    }

    @Test
    public void rescansKeepWhatTheyShould() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // "IST": Date.toString can't read it back
        File beach = TestMedia.image("Trip", "beach.jpg", 40, 30);
        TestMedia.exif(beach, "2017:07:14 10:20:30", 48.85, 2.35);
        ExifInterface exif = new ExifInterface(beach.getPath());
        // EXIF orientation 6 is a quarter turn clockwise, so width and height are expected
        // swapped.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        // The format is created after the zone change, so it reads the EXIF text as Kolkata local
        // time, the zone the scanner also sees.
        long taken = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse("2017:07:14 10:20:30").getTime();
        assertTrue(beach.setLastModified(taken)); // the same date whichever one the date setting picks
        File map = TestMedia.image("Trip", "map.png", 20, 10);
        File secret = TestMedia.image("Private", "secret.jpg", 20, 10);
        db.addExcludedPath(secret.getParent());
        File stashed = TestMedia.image("Stash", "x.jpg", 20, 10);
        assertTrue(new File(stashed.getParent(), ".nomedia").createNewFile());

        // The first-run scan, as the album list starts it.
        MediaScanTask task = new MediaScanTask(0);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The task runs on the thread pool, so the test polls until it has finished.
        AppState.until(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(db.getAlbumByPath(secret.getParent(), false));
        // The excluded folder gets no album, while the folder with .nomedia gets one flagged as
        // such.
        assertTrue(db.getAlbumByPath(stashed.getParent(), false).isNoMediaFolder());

        // Pull-to-refresh rescans the album folders, then the full scan finds map.png gone.
        final int[] done = {0};
        List<String> albums = Arrays.asList(beach.getParent(), stashed.getParent());
        MediaScanner.scanDirectories(albums, new MediaScanner.ScanCallback() {
            @Override
            public void onComplete() {
                done[0]++;
            }
        }, false);
        // done is already 1 when scanDirectories returns, so with this last argument the callback
        // has run once before the call returns.
        assertEquals(1, done[0]);
        assertTrue(map.delete());
        // map.png is deleted only after the folder rescan, so it is the full scan that must notice
        // it is gone.
        MediaScanner.scanWholeDevice(null, true);

        Photo photo = shown(beach);
        assertEquals(taken, photo.getDate().getTime());
        assertEquals(beach.length(), photo.getSize());
        // The 40 and 30 passed at creation come back as 30 wide and 40 high after the quarter
        // turn.
        assertEquals(30, photo.getWidth());
        assertEquals(40, photo.getHeight());
        assertEquals(48.85, photo.getLatitude(), 1e-4);
        assertEquals(2.35, photo.getLongitude(), 1e-4);
        assertNull(shown(map));
        assertNull(db.getPhotoByPath(map.getPath()));
    }

    @Test
    public void goneEmptyAndIgnoredFoldersLeaveTheLibraryAndFolderFlagsFollowTheDisk() throws Exception {
        File map = TestMedia.image("Maps", "map.png", 20, 10);
        TestMedia.image("Maps", "anim.gif", 20, 10);
        File gone = TestMedia.image("Gone", "y.jpg", 20, 10);
        File emptied = TestMedia.image("Emptied", "z.jpg", 20, 10);
        File hidden = TestMedia.image(".Secret", "h.jpg", 20, 10);
        File thumb = TestMedia.image(".thumbnails", "t.jpg", 20, 10);
        File stashed = TestMedia.image("Stash", "s.jpg", 20, 10);
        File nomedia = new File(stashed.getParent(), ".nomedia");
        assertTrue(nomedia.createNewFile());
        MediaScanner.scanWholeDevice(null, true);

        // Media without EXIF orientation is stored and its album survives a reload.
        assertEquals(20, shown(map).getWidth());
        // The gif beside the png is stored too, giving Maps two photos.
        assertEquals(2, db.getPhotosInAlbum(map.getParent()).size());
        // The dot folder is stored, but flagged as hidden.
        assertTrue(db.getAlbumByPath(hidden.getParent(), false).isHiddenFolder());
        // The .thumbnails folder goes into the excluded paths instead of becoming an album, and
        // its image is not stored.
        assertTrue(db.getExcludedPaths().contains(thumb.getParent()));
        assertNull(db.getPhotoByPath(thumb.getPath()));

        assertTrue(gone.delete() && gone.getParentFile().delete());
        assertTrue(emptied.delete() && nomedia.delete());
        // Only Emptied and Stash are rescanned: Emptied lost its only image and Stash its
        // .nomedia, while Gone's folder leaves the disk without being in the list.
        List<String> albums = Arrays.asList(emptied.getParent(), stashed.getParent());
        MediaScanner.scanDirectories(albums, new MediaScanner.ScanCallback() {
            @Override
            public void onComplete() {
            }
        }, false);
        // An album with no media left is dropped together with its photo, and Stash's no-media
        // flag follows the disk.
        assertNull(db.getAlbumByPath(emptied.getParent(), false));
        assertNull(db.getPhotoByPath(emptied.getPath()));
        assertFalse(db.getAlbumByPath(stashed.getParent(), false).isNoMediaFolder());
        // Gone survives the folder rescan because it was not in the list; only the following full
        // scan removes it.
        assertNotNull(db.getAlbumByPath(gone.getParent(), false));
        MediaScanner.scanWholeDevice(null, true);
        assertNull(db.getAlbumByPath(gone.getParent(), false));
        assertNull(db.getPhotoByPath(gone.getPath()));
    }
}
