/*
 * Tests MediaJobService, the job the system runs when media store content changes. Job 1234 is
 * already pending on the external images URI. When run with trigger URIs, the service looks each
 * one up in a registered fake media store, adds the images found to their albums unless they lie
 * under an excluded path, and later finishes and schedules itself again. A change it can't resolve
 * adds nothing. A job the system stops before that delayed finish is neither finished nor
 * rescheduled.
 */
package seltatra.com.lanrovia.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.lanrovia.App;
import com.lanrovia.AppState;
import com.lanrovia.TestMedia;
import com.lanrovia.TestMediaStore;
import com.lanrovia.database.GalleryDbHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaJobServiceTest {

    @Rule public final AppState appState = new AppState();

    private final JobScheduler scheduler = App.getInstance().getSystemService(JobScheduler.class);
    private final GalleryDbHelper db = App.getInstance().getMediaLoader();

    /** What the system hands the job when content under its trigger URIs changed. */
    private static JobParameters triggered(Uri... uris) {
        // Only the job id, the trigger URIs and their authorities are filled in; the authorities
        // stay null when no URIs are given.
        return new JobParameters(null, null, 1234, null, null, null, 0, false, false, false,
                uris, uris == null ? null : new String[]{MediaStore.AUTHORITY}, null);
    }

    @Test
    public void newImagesAreAddedToTheirAlbumsAndTheJobIsScheduledAgain() throws Exception {
        // The job is pending before the test does anything.
        JobInfo job = scheduler.getPendingJob(1234);
        assertEquals(MediaJobService.class.getName(), job.getService().getClassName());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, job.getTriggerContentUris()[0].getUri());

        TestMediaStore store = TestMediaStore.register();
        File kept = TestMedia.image("Trip", "beach.jpg", 40, 30);
        File excluded = TestMedia.image("Private", "secret.jpg", 40, 30);
        // Excluding the folder before the run keeps both its image and its album out of the
        // library.
        db.addExcludedPath(excluded.getParent());
        Uri keptUri = store.add(kept, "image/jpeg", 40, 30, 1000, 0, 0);
        Uri excludedUri = store.add(excluded, "image/jpeg", 40, 30, 1000, 0, 0);
        scheduler.cancel(1234); // the system drops a content-triggered job once it runs it

        MediaJobService service = Robolectric.buildService(MediaJobService.class).create().get();
        // True tells the system the job keeps running, to be finished later.
        assertTrue(service.onStartJob(triggered(keptUri, excludedUri)));

        // The images are in the library as soon as onStartJob returns, with no looper time.
        assertEquals(40, db.getPhotoByPath(kept.getPath()).getWidth());
        assertEquals("Trip", db.getAlbumByPath(kept.getParent(), false).getTitle());
        assertNull(db.getPhotoByPath(excluded.getPath()));
        assertNull(db.getAlbumByPath(excluded.getParent(), false));

        // Twenty seconds of main-looper time lets the delayed finish run, which marks the job
        // finished and schedules job 1234 again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(shadowOf(service).getIsJobFinished());
        assertNotNull(scheduler.getPendingJob(1234));
    }

    @Test
    public void changesNamingNoStoredImageAddNothingAndAStoppedJobIsNotRescheduled() throws Exception {
        TestMediaStore store = TestMediaStore.register();
        Uri uri = store.add(TestMedia.image("Trip", "beach.jpg", 40, 30), "image/jpeg", 40, 30, 1000, 0, 0);
        store.unavailable = true; // the media store gives no cursor
        // Cancelling all jobs first means the pending job found later was scheduled by this run.
        scheduler.cancelAll();
        MediaJobService service = Robolectric.buildService(MediaJobService.class).create().get();
        // The media root itself changed, and an image the media store can't be asked about.
        assertTrue(service.onStartJob(triggered(Uri.parse("content://media/"), uri)));
        // Nothing was added, so no album exists.
        assertTrue(db.getAlbums(false, true, true).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNotNull(scheduler.getPendingJob(1234));

        // The system stops the job before its delayed finish: neither finished nor rescheduled.
        service = Robolectric.buildService(MediaJobService.class).create().get();
        scheduler.cancelAll();
        JobParameters params = triggered(Uri.parse("content://media/"));
        service.onStartJob(params);
        // False tells the system not to retry the stopped job.
        assertFalse(service.onStopJob(params));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(shadowOf(service).getIsJobFinished());
        assertNull(scheduler.getPendingJob(1234));
    }
}
