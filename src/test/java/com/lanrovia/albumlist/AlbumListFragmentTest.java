/*
 * Checks that the album list, opened while the first scan has stored an album row but none of its
 * photos, still shows that album once the scan goes on. The test stores the album itself and then
 * holds a write transaction so the scan has to wait. It starts the home screen in that state, then
 * ends the transaction and waits for the scan and for one card.
 */
package com.lanrovia.albumlist;

import android.database.sqlite.SQLiteDatabase;

import com.lanrovia.App;
import com.lanrovia.AppState;
import com.lanrovia.TestMedia;
import com.lanrovia.database.GalleryDbHelper;
import com.seltatra.lanrovia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import seltatra.com.lanrovia.model.PhotoAlbum;

import static com.lanrovia.AppState.idle;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class AlbumListFragmentTest {

    @Rule public final AppState appState = new AppState();

    @Test
    public void theListOpeningDuringTheFirstScanKeepsTheAlbumsTheScanHasStoredSoFar() throws Exception {
        TestMedia.image("Camera", "a.jpg", 40, 30);
        String camera = new File(TestMedia.dcim(), "Camera").getPath();
        GalleryDbHelper db = App.getInstance().getMediaLoader();
        // Where the scan is in a folder: its album stored, its photos not yet. The database is
        // held, so that the scan waits while the list opens.
        PhotoAlbum album = new PhotoAlbum();
        album.setTitle("Camera");
        album.setPath(camera);
        db.addAlbum(album, false);
        SQLiteDatabase held = db.getWritableDatabase();
        held.beginTransaction();
        AlbumListActivity activity = Home.start(Home.launch());
        idle(1000);
        // The album stored before the hold must still be found after the list opened, so opening
        // the list did not drop it.
        assertNotNull(db.getAlbumByPath(camera, false));
        // Marking the held transaction successful and then ending it releases the database, so the
        // scan can store the photo.
        held.setTransactionSuccessful();
        held.endTransaction();
        Home.waitForScan();
        // With a.jpg now stored, the single card's subtitle reads "1 items"; an empty or stale
        // list would fail here.
        assertEquals(asList("1 items"), Home.texts(Home.waitForCards(activity, 1), R.id.album_subtitle));
    }
}
