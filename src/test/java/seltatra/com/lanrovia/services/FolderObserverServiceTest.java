/*
 * Tests folder watching. Once FolderObserverService starts, files created in watched DCIM folders
 * reach the library after a delay, and deleted files leave it. A newly created folder becomes an
 * album and is watched too. Events arrive on a watcher thread and post delayed work to the main
 * looper, so the tests first wait for that work with awaitEvent and then advance the looper's
 * clock. A second test feeds FolderFileObserver events directly to check which ones are ignored,
 * and checks that hidden and excluded folders are never watched.
 */
package seltatra.com.lanrovia.services;

import android.os.FileObserver;
import android.os.Looper;

import com.lanrovia.App;
import com.lanrovia.AppState;
import com.lanrovia.TestMedia;
import com.lanrovia.database.GalleryDbHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;

import static com.lanrovia.AppState.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FolderObserverServiceTest {

    @Rule public final AppState appState = new AppState();

    private final GalleryDbHelper db = App.getInstance().getMediaLoader();
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());

    /** Waits until the watcher thread has delivered an event that scheduled work. */
    private void awaitEvent() {
        // The main looper's next task time is zero while nothing is scheduled, and becomes
        // non-zero once an event has posted its delayed work.
        until(() -> !main.getNextScheduledTaskTime().isZero());
    }

    @Test
    public void filesAndFoldersCreatedInWatchedFoldersReachTheLibrary() throws Exception {
        new File(TestMedia.dcim(), "Trip").mkdirs();
        // Trip exists before the service starts, so it is among the folders watched from the
        // start.
        Robolectric.buildService(FolderObserverService.class).create().startCommand(0, 1);

        File photo = TestMedia.image("Trip", "beach.jpg", 40, 30);
        awaitEvent();
        // Four seconds is not enough and five is, so the added image lands between four and five
        // seconds after the event.
        main.idleFor(Duration.ofSeconds(4));
        assertNull(db.getPhotoByPath(photo.getPath()));
        main.idleFor(Duration.ofSeconds(1));
        assertEquals(40, db.getPhotoByPath(photo.getPath()).getWidth());
        assertEquals("Trip", db.getAlbumByPath(photo.getParent(), false).getTitle());

        assertTrue(photo.delete());
        // Deletion is awaited by polling the library rather than by a looper task time.
        until(() -> db.getPhotoByPath(photo.getPath()) == null);
        assertNull(db.getPhotoByPath(photo.getPath()));

        // Party did not exist, so this creates a new folder under the watched root as well as a
        // file in it.
        File other = TestMedia.image("Party", "cake.png", 20, 10);
        awaitEvent();
        main.idleFor(Duration.ofSeconds(5));
        assertEquals("Party", db.getAlbumByPath(other.getParent(), true).getTitle());
        assertEquals(1, db.getPhotosInAlbum(other.getParent()).size());
        // The new album is watched like the others.
        File later = TestMedia.image("Party", "later.png", 20, 10);
        awaitEvent();
        main.idleFor(Duration.ofSeconds(5));
        assertEquals(2, db.getPhotosInAlbum(later.getParent()).size());
    }

    @Test
    public void eventsFollowTheRulesAndHiddenOrExcludedFoldersAreNotWatched() throws Exception {
        // Events as the OS reports them to a folder's observer.
        FolderFileObserver observer = new FolderFileObserver(TestMedia.dcim().getPath());
        File moved = TestMedia.image("Moved", "c.jpg", 20, 10);
        assertTrue(new File(TestMedia.dcim(), "notes.txt").createNewFile());
        // A non-media file and a partial-download name must schedule nothing, as checked below.
        observer.onEvent(FileObserver.CREATE, "notes.txt");
        observer.onEvent(FileObserver.CREATE, "clip.mp4.crdownload");
        // While the app's needs-refresh flag is set, even a folder moved in schedules nothing.
        App.getInstance().setNeedsRefresh(true);
        observer.onEvent(FileObserver.MOVED_TO | 0x40000000 /* IN_ISDIR */, "Moved");
        App.getInstance().setNeedsRefresh(false);
        assertTrue(main.getNextScheduledTaskTime().isZero());
        observer.onEvent(FileObserver.MOVED_TO | 0x40000000 /* IN_ISDIR */, "Moved");
        // The same move with the flag cleared adds the folder's one image once the delay has
        // passed.
        main.idleFor(Duration.ofSeconds(5));
        assertEquals(1, db.getPhotosInAlbum(moved.getParent()).size());
        // A file moved out is removed at once, with no looper time.
        new FolderFileObserver(moved.getParent()).onEvent(FileObserver.MOVED_FROM, "c.jpg");
        assertNull(db.getPhotoByPath(moved.getPath()));

        new File(TestMedia.dcim(), ".Hidden").mkdirs();
        File excludedDir = new File(TestMedia.dcim(), "Excluded");
        excludedDir.mkdirs();
        // The exclusion is stored before the service starts, so the service chooses its watched
        // folders with it in place.
        db.addExcludedPath(excludedDir.getPath());
        Robolectric.buildService(FolderObserverService.class).create().startCommand(0, 1);
        File hidden = TestMedia.image(".Hidden", "a.jpg", 20, 10);
        File excluded = TestMedia.image("Excluded", "b.jpg", 20, 10);
        File shown = TestMedia.image("Shown", "d.jpg", 20, 10);
        awaitEvent();
        main.idleFor(Duration.ofSeconds(5));
        // Only the plain folder's image is added; the dot-prefixed and excluded folders' images
        // are not.
        assertEquals(1, db.getPhotosInAlbum(shown.getParent()).size());
        assertNull(db.getPhotoByPath(hidden.getPath()));
        assertNull(db.getPhotoByPath(excluded.getPath()));
    }
}
