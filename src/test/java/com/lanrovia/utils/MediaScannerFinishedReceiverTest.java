/*
 * Tests what happens when the system reports that Android's media scanner has finished: the
 * receiver named in the manifest rebuilds albums from TestMediaStore and asks for a refresh.
 * mediaScannerFinished routes the broadcast to that receiver and registers this test on EventBus
 * only while it runs. Meanwhile refreshes counts the RefreshRequested events.
 */
package com.lanrovia.utils;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.lanrovia.App;
import com.lanrovia.AppState;
import com.lanrovia.TestMedia;
import com.lanrovia.TestMediaStore;
import com.lanrovia.database.GalleryDbHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import seltatra.com.lanrovia.model.Photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaScannerFinishedReceiverTest {

    @Rule public final AppState appState = new AppState();

    private final GalleryDbHelper db = App.getInstance().getMediaLoader();
    /**
     * Counts RefreshRequested events seen while registered; every test starts from zero on a new
     * instance.
     */
    private int refreshes;

    @Subscribe
    public void onRefresh(AppEvent.RefreshRequested event) {
        refreshes++;
    }

    /** Android's media scanner is done; the system delivers that to the receiver the manifest names. */
    private void mediaScannerFinished() {
        // The URI points at the storage root, the parent of DCIM.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(TestMedia.dcim().getParentFile()));
        List<ResolveInfo> receivers = App.getInstance().getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(MediaScannerFinishedReceiver.class.getName(), receivers.get(0).activityInfo.name);
        // Robolectric's own broadcast matching drops the filter's "file" scheme, so the intent is
        // addressed to the receiver the package manager resolved.
        intent.setClassName(App.getInstance(), receivers.get(0).activityInfo.name);
        // Registering only around the broadcast limits refreshes to this delivery; idling runs the
        // delivery and anything it posts before unregistering.
        EventBus.getDefault().register(this);
        App.getInstance().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void albumsAreRebuiltFromTheMediaStore() throws Exception {
        TestMediaStore store = TestMediaStore.register();
        File beach = TestMedia.image("Trip", "beach.jpg", 40, 30);
        File clip = TestMedia.video("Trip", "clip.mp4");
        File secret = TestMedia.image("Private", "secret.jpg", 40, 30);
        // Private is excluded before the broadcast, so its image must be skipped even though the
        // store lists it.
        db.addExcludedPath(secret.getParent());
        store.add(beach, "image/jpeg", 40, 30, 1500000000000L, 48.85, 2.35);
        store.add(clip, "video/mp4", 640, 480, 1500000100000L, 0, 0);
        // The entries carry MIME type, width, height, date in milliseconds and coordinates, and
        // the assertions expect these store values on the stored photos.
        store.add(secret, "image/jpeg", 40, 30, 1500000000000L, 0, 0);

        mediaScannerFinished();

        assertEquals(1, refreshes);
        assertEquals("Trip", db.getAlbumByPath(beach.getParent(), false).getTitle());
        List<Photo> photos = db.getPhotosInAlbum(beach.getParent());
        // Beach and clip both land in Trip, and secret.jpg is left out.
        assertEquals(2, photos.size());
        Photo photo = db.getPhotoByPath(beach.getPath());
        // The date, latitude and clip width match the store's entries.
        assertEquals(1500000000000L, photo.getDate().getTime());
        assertEquals(48.85, photo.getLatitude(), 1e-9);
        assertEquals(640, db.getPhotoByPath(clip.getPath()).getWidth());
        assertNull(db.getAlbumByPath(secret.getParent(), false));
    }

    @Test
    public void anUnavailableMediaStoreStoresNothingButTheRefreshIsStillAsked() {
        // An unavailable store leaves the database empty, yet the refresh is still requested
        // exactly once.
        TestMediaStore.register().unavailable = true;
        mediaScannerFinished();
        assertEquals(1, refreshes);
        assertTrue(db.getAlbums(false, true, true).isEmpty());
    }
}
