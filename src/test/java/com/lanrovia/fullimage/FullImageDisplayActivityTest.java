/*
 * Runs the full-screen viewer under Robolectric against albums that the Viewer helpers build on
 * disk, with DeviceScanner and DeviceWallpaper installed as shadows. Each test opens
 * FullImageDisplayActivity from an intent naming an album folder and a start position. It waits
 * with until or idle for loads and animations, then drives the pager, the bars, the pull-to-close
 * gesture, and the options entries picked by index through option(activity, n). The assertions
 * show 0 wallpaper, 1 set as, 2 rotate, 3 edit with, 4 open with, 5 details and 6 slideshow.
 * Results are read from views, from the next intent recorded by the activity's shadow, from
 * toasts, and from App's media loader, which the viewer shares with the album grid.
 */
package com.lanrovia.fullimage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.lanrovia.App;
import com.lanrovia.AppState;
import com.lanrovia.DeviceScanner;
import com.lanrovia.TestMedia;
import com.lanrovia.album.AlbumActivity;
import com.lanrovia.utils.AppPrefs;
import com.seltatra.lanrovia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import seltatra.com.lanrovia.imageeditor.EditImageActivity;
import seltatra.com.lanrovia.model.Photo;
import seltatra.com.lanrovia.view.PurePhotoView;

import static com.lanrovia.AppState.idle;
import static com.lanrovia.fullimage.Viewer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceScanner.class, DeviceWallpaper.class})
public class FullImageDisplayActivityTest {

    @Rule public final AppState appState = new AppState();

    @Test
    public void opensThePhotoAtItsPositionOnTheDeepZoomPageAndSwipesToTheNext() throws Exception {
        // Expected titles come from App's first album, so they follow App's order of the photos,
        // not the order of the names passed in.
        File album = album("Trip", "a.jpg", "b.jpg", "c.jpg");
        List<Photo> photos = App.getInstance().getAlbums().get(0).getPhotos();
        // Starting at index 1 shows that the viewer opens on the given position rather than on the
        // first photo.
        FullImageDisplayActivity activity = open(intent(album, 1));
        TextView title = activity.findViewById(R.id.full_image_title);
        assertEquals(photos.get(1).getDisplayName(), title.getText().toString());
        SubsamplingScaleImageView full = view(activity, R.id.full_image);
        until(activity, full::isImageLoaded);
        // The deep-zoom view reports the source image's width, which the test expects to be 400
        // for the album helper's images.
        assertEquals(400, full.getSWidth());
        // Once the full image has loaded, the thumbnail placeholder is hidden.
        assertEquals(View.GONE, view(activity, R.id.full_image_thumb).getVisibility());

        ((ViewPager) activity.findViewById(R.id.images_viewpager)).setCurrentItem(2);
        // idle(400) lets the page change settle so that the title and the page's image view belong
        // to photo 2.
        idle(400);
        assertEquals(photos.get(2).getDisplayName(), title.getText().toString());
        SubsamplingScaleImageView next = view(activity, R.id.full_image);
        until(activity, next::isImageLoaded);
    }

    @Test
    public void photoViewPageWhenSamplingIsOff() throws Exception {
        // With the sampling preference on, the page is a PhotoViewFullImageFragment and its image
        // view is a PurePhotoView, not the deep-zoom view.
        AppPrefs.setFlag(RuntimeEnvironment.getApplication().getString(R.string.pref_dont_use_sampling), true);
        FullImageDisplayActivity activity = open(intent(album("Trip", "a.jpg", "b.jpg"), 0));
        assertTrue(page(activity) instanceof PhotoViewFullImageFragment);
        PurePhotoView full = view(activity, R.id.full_image);
        // The page counts as loaded only once the view is visible and holds a drawable.
        until(activity, () -> full.getVisibility() == View.VISIBLE && full.getDrawable() != null);
        assertEquals(View.GONE, view(activity, R.id.full_image_thumb).getVisibility());
        // Leaving the page drops the full image; coming back loads it again.
        ViewPager pager = activity.findViewById(R.id.images_viewpager);
        // Passing false switches pages without the smooth scroll, so the idle that follows only
        // has to cover the page's own reaction.
        pager.setCurrentItem(1, false);
        idle(400);
        // The same view object is checked here and again after coming back, so the reload happens
        // on the retained page view.
        assertEquals(View.GONE, full.getVisibility());
        pager.setCurrentItem(0, false);
        until(activity, () -> full.getVisibility() == View.VISIBLE && full.getDrawable() != null);
        // Rotate turns the full image a quarter: the wide photo now stands taller than wide.
        assertTrue(full.getDrawable().getIntrinsicWidth() > full.getDrawable().getIntrinsicHeight());
        // Option 2 rotates the image. The wait holds until the drawable has been replaced by one
        // whose width is less than its height.
        option(activity, 2);
        until(activity, () -> full.getDrawable() != null
                && full.getDrawable().getIntrinsicWidth() < full.getDrawable().getIntrinsicHeight());
    }

    @Test
    public void tapTogglesTheBarsAndPullingDownClosesWithThePosition() throws Exception {
        FullImageDisplayActivity activity = open(intent(album("Trip", "a.jpg", "b.jpg"), 1));
        SubsamplingScaleImageView full = view(activity, R.id.full_image);
        until(activity, full::isImageLoaded);
        View top = activity.findViewById(R.id.top_bar), bottom = activity.findViewById(R.id.bottom_bar);
        // Each tap on the image toggles both bars together, and idle(400) gives the toggle time to
        // finish before the check.
        full.performClick();
        idle(400);
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(View.GONE, bottom.getVisibility());
        full.performClick();
        idle(400);
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());

        // A short pull springs back: the page returns to full size, the bars come back, and the
        // viewer stays.
        pull(activity.findViewById(R.id.puller), 240);
        assertFalse(activity.isFinishing());
        // The tolerance is zero, so the spring-back must restore exactly scale 1.
        assertEquals(1f, full.getScaleX(), 0f);
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());
        pull(activity.findViewById(R.id.puller), 300);
        assertTrue(activity.isFinishing());
        // Robolectric's back only marks the activity finished; a device's back ends in
        // finishAfterTransition, which sets the result.
        activity.finishAfterTransition();
        assertEquals(1, FullImageDisplayActivity.getPositionResult(
                shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent()));
    }

    /** Drags the finger down by distance, holds it still, then lifts it. */
    static void pull(View puller, int distance) {
        // Every event uses t as its down time, and each 10 px step is 50 ms later than the one
        // before, so the gesture's speed comes only from this spacing.
        long t = SystemClock.uptimeMillis();
        puller.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // y runs 100 px past the distance, but Math.min pins the finger there. For 240, moves go
        // out to y 340, and the ten moves from y 250 on all stay at an offset of 240.
        for (int y = 10; y <= distance + 100; y += 10) {
            puller.dispatchTouchEvent(MotionEvent.obtain(t, t + y * 5, MotionEvent.ACTION_MOVE, 100, 50 + Math.min(y, distance), 0));
        }
        // For 240, the last move is at t+1700 and the up at t+1800, both at the held position, so
        // the release adds no travel.
        puller.dispatchTouchEvent(MotionEvent.obtain(t, t + distance * 5 + 600, MotionEvent.ACTION_UP, 100, 50 + distance, 0));
        // idle(500) gives the spring-back or the close time to run before the caller asserts.
        idle(500);
    }

    @Test
    public void shareFavouriteAndEdit() throws Exception {
        File album = album("Trip", "a.jpg");
        // A video is added after the album is made, and the scan is rerun so that the album holds
        // one image and one video.
        TestMedia.video("Trip", "v.mp4");
        seltatra.com.lanrovia.services.MediaScanTask.runMediaScan(false);
        List<Photo> photos = App.getInstance().getAlbums().get(0).getPhotos();
        // The scan's order of the image and the video is not fixed here. The image's index is
        // found by its extension, and the video sits at 1 - image.
        int image = photos.get(0).getPath().endsWith(".jpg") ? 0 : 1;
        FullImageDisplayActivity activity = open(intent(album, image));

        activity.findViewById(R.id.media_share).performClick();
        // The started intent wraps the send intent in EXTRA_INTENT, and the stream it carries is a
        // content URI, not a file path.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        View heart = activity.findViewById(R.id.heart_button);
        // No idle runs between the click and the asserts, so both the button state and the
        // loader's record change during the click.
        heart.performClick();
        assertTrue(heart.isActivated());
        String path = photos.get(image).getPath();
        assertTrue(App.getInstance().getMediaLoader().getPhotoByPath(path).isFavorite());
        // Reloading albums and opening a second viewer shows that the favourite was persisted
        // through the loader, not kept only in the first activity.
        App.getInstance().reloadAlbums();
        View reopened = open(intent(album, image)).findViewById(R.id.heart_button);
        assertTrue(reopened.isActivated());
        reopened.performClick();
        assertFalse(reopened.isActivated());
        assertFalse(App.getInstance().getMediaLoader().getPhotoByPath(path).isFavorite());

        // Edit on the image page starts EditImageActivity with the photo's path in the "image"
        // extra.
        activity.findViewById(R.id.edit_button).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditImageActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(path, edit.getStringExtra("image"));
        ((ViewPager) activity.findViewById(R.id.images_viewpager)).setCurrentItem(1 - image);
        idle(400);
        activity.findViewById(R.id.edit_button).performClick();
        assertEquals("Editing available only for images", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void optionsHandThePhotoToOtherApps() throws Exception {
        // One activity is registered for the wallpaper-crop, home and image-view filters, so each
        // option's intent finds a handler in the shadow package manager.
        ComponentName home = new ComponentName("com.example.home", "com.example.home.Crop");
        IntentFilter crop = new IntentFilter(WallpaperManager.ACTION_CROP_AND_SET_WALLPAPER);
        crop.addDataScheme("content");
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_HOME);
        main.addCategory(Intent.CATEGORY_DEFAULT);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataType("image/*");
        view.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(home);
        for (IntentFilter filter : new IntentFilter[]{crop, main, view}) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(home, filter);
        }
        FullImageDisplayActivity activity = open(intent(album("Trip", "a.jpg"), 0));
        // The path is taken from the activity's own album so that it names the file the provider
        // is expected to serve.
        String path = activity.album.getPhotos().get(0).getPath();

        // The wallpaper option starts the crop intent directly, with no chooser wrapping it.
        option(activity, 0);
        Intent wallpaper = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CROP_AND_SET_WALLPAPER, wallpaper.getAction());
        assertEquals("content", wallpaper.getData().getScheme());

        // Options 1, 3 and 4 each start an intent whose EXTRA_INTENT holds the real
        // ACTION_ATTACH_DATA, ACTION_EDIT or ACTION_VIEW intent.
        option(activity, 1);
        Intent setAs = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertProviderUri(activity, setAs.getData(), path);

        option(activity, 3);
        Intent editWith = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_EDIT, editWith.getAction());
        assertEquals("content", editWith.getData().getScheme());

        option(activity, 4);
        Intent openWith = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, openWith.getAction());
        assertEquals("image/jpeg", openWith.getType());
        assertProviderUri(activity, openWith.getData(), path);

        // A file the scanner doesn't index (no URI) goes to the cropper through the app's provider.
        DeviceScanner.indexes = false;
        try {
            option(activity, 0);
        } finally {
            DeviceScanner.indexes = true;
        }
        // With no scanner URI, the wallpaper intent carries the app provider's URI for the same
        // file.
        assertProviderUri(activity, shadowOf(activity).getNextStartedActivity().getData(), path);
    }

    // Checks that the authority is the package name plus the provider suffix. It then queries the
    // URI through the content resolver and compares the single row's display name and size with
    // the file on disk. The cursor is closed by try-with-resources, and moveToFirst returning
    // false means the provider gave no row.
    static void assertProviderUri(Activity activity, Uri uri, String path) throws Exception {
        assertEquals(activity.getPackageName() + ".example.lanrovia.provider", uri.getAuthority());
        try (android.database.Cursor file = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals(new File(path).getName(), file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(new File(path).length(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void rotateTurnsThePageBy90Degrees() throws Exception {
        FullImageDisplayActivity activity = open(intent(album("Trip", "a.jpg"), 0));
        SubsamplingScaleImageView full = view(activity, R.id.full_image);
        until(activity, full::isImageLoaded);
        // Four turns wrap the applied orientation back round: 90, 180, 270, then 0.
        option(activity, 2);
        assertEquals(90, full.getAppliedOrientation());
        option(activity, 2);
        assertEquals(180, full.getAppliedOrientation());
        option(activity, 2);
        option(activity, 2);
        assertEquals(0, full.getAppliedOrientation());
    }

    @Test
    public void detailsShowNameSizeDimensionsDateAndTheExif() throws Exception {
        File album = album("Trip");
        // The image gets an EXIF original date and is rescanned, so the album already holds it
        // when the viewer opens.
        TestMedia.exif(TestMedia.image("Trip", "a.jpg", 400, 300), "2019:05:04 10:20:30", null, null);
        seltatra.com.lanrovia.services.MediaScanTask.runMediaScan(false);
        FullImageDisplayActivity activity = open(intent(album, 0));
        // Option 5 opens the details dialog. Its neutral button switches the same list to the EXIF
        // rows, which are read again after idle.
        option(activity, 5);
        String details = rows();
        assertTrue(details, details.contains("Name: a.jpg"));
        assertTrue(details, details.contains("Dimensions: 400 x 300"));
        assertTrue(details, details.contains("Size: "));
        assertTrue(details, details.contains("Date: "));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(100);
        String exif = rows();
        assertTrue(exif, exif.contains("Date/Time Original: 2019:05:04 10:20:30"));
        assertTrue(exif, exif.contains("Image Width: 400"));
    }

    // Flattens the latest dialog's list into "title: info" lines. The list is measured and laid
    // out by hand at 400 wide and up to 20000 tall, so that a child view exists for each row
    // before the rows are read.
    static String rows() {
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.image_options_recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 400, 20000);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            text.append(((TextView) row.findViewById(R.id.exif_title)).getText()).append(": ")
                    .append(((TextView) row.findViewById(R.id.exif_info)).getText()).append('\n');
        }
        return text.toString();
    }

    @Test
    public void slideshowAdvancesEvery5SecondsUntilTheLastOrBack() throws Exception {
        FullImageDisplayActivity activity = open(intent(album("Trip", "a.jpg", "b.jpg", "c.jpg"), 0));
        // Nothing has moved at 4500 ms, and the step to index 1 has happened by 6000 ms, which
        // brackets the 5 s interval.
        option(activity, 6);
        idle(4500);
        assertEquals(0, activity.currentPosition);
        idle(1500);
        assertEquals(1, activity.currentPosition);
        idle(5000);
        assertEquals(2, activity.currentPosition);
        // At the last photo the slideshow stops, without wrapping round and without closing the
        // viewer.
        idle(10000);
        assertEquals(2, activity.currentPosition);
        assertFalse(activity.isFinishing());

        ((ViewPager) activity.findViewById(R.id.images_viewpager)).setCurrentItem(0, false);
        option(activity, 6);
        idle(6000);
        assertEquals(1, activity.currentPosition);
        // Back during a running slideshow stops it but keeps the viewer open, and the position
        // stays at 1 for another 10 s.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        idle(10000);
        assertEquals(1, activity.currentPosition);

        // back in the waits before the first slide: none follows, on this screen or a closing one
        option(activity, 6);
        // Polls the private immersiveActive field by reflection, so that the back press lands once
        // the slideshow has gone immersive.
        AppState.until(() -> ReflectionHelpers.<Boolean>getField(activity, "immersiveActive"));
        activity.onBackPressed();
        idle(10000);
        assertEquals(1, activity.currentPosition);
        // Back straight after starting, with no wait, closes the viewer, and even then no slide
        // follows.
        option(activity, 6);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        idle(10000);
        assertEquals(1, activity.currentPosition);
    }

    @Test
    public void aFileGoneFromStorageLeavesTheDatabaseAndTheGrid() throws Exception {
        File album = album("Trip", "a.jpg", "b.jpg");
        Photo gone = App.getInstance().getAlbums().get(0).getPhotos().get(1);
        // The second photo's file is deleted behind the loader's back, so its record is still
        // stored.
        assertTrue(new File(gone.getPath()).delete());
        // An album grid is opened first and its item count recorded, to check later that the
        // viewer's discovery of the missing file reaches the grid too.
        AlbumActivity grid = Robolectric.buildActivity(AlbumActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AlbumActivity.class).putExtra("album", album.getPath())).setup().get();
        idle(500);
        androidx.recyclerview.widget.RecyclerView cells = grid.findViewById(R.id.album_grid);
        int shown = cells.getAdapter().getItemCount();

        FullImageDisplayActivity activity = open(intent(album, 1));
        // Opening the viewer on the missing file shows the toast, drops the loader's record, and
        // shrinks both the grid and App's album by one.
        until(activity, () -> "media file not found!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(App.getInstance().getMediaLoader().getPhotoByPath(gone.getPath()));
        until(activity, () -> cells.getAdapter().getItemCount() == shown - 1);
        assertEquals(1, App.getInstance().getAlbums().get(0).getPhotos().size());
    }

    @Test
    public void aFilteredGridOpensTheTappedPhoto() throws Exception {
        // Newest first: the video, then b, then a; only images pass the filter.
        long now = System.currentTimeMillis();
        // The modified times are 100 s apart, so the newest-first order is fixed no matter how
        // fast the files were written.
        TestMedia.image("Trip", "a.jpg", 400, 300).setLastModified(now - 300000);
        TestMedia.image("Trip", "b.jpg", 400, 300).setLastModified(now - 200000);
        TestMedia.video("Trip", "v.mp4").setLastModified(now - 100000);
        seltatra.com.lanrovia.services.MediaScanTask.runMediaScan(false);
        File album = new File(TestMedia.dcim(), "Trip");
        AlbumActivity grid = Robolectric.buildActivity(AlbumActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AlbumActivity.class).putExtra("album", album.getPath())).setup().get();
        idle(500);
        // FilterDialog's Apply with only "image" chosen
        App.getInstance().setGroupMode(App.GroupMode.MEDIA_TYPE);
        App.getInstance().setMediaTypes(new HashSet<>(Collections.singleton("image")));
        // onRefreshRequested makes the grid reload under the new group mode and media types, which
        // leaves two image cells.
        grid.onRefreshRequested();
        androidx.recyclerview.widget.RecyclerView cells = grid.findViewById(R.id.album_grid);
        until(grid, () -> cells.getAdapter().getItemCount() == 2);
        // Cell 1 of the two filtered cells is a.jpg. The viewer is built from the intent the grid
        // started, and its album must hold only the two images.
        cells.getChildAt(1).performClick();
        idle(100);
        FullImageDisplayActivity activity = open(shadowOf(grid).getNextStartedActivity());
        assertEquals("a.jpg", ((TextView) activity.findViewById(R.id.full_image_title)).getText().toString());
        ((ViewPager) activity.findViewById(R.id.images_viewpager)).setCurrentItem(0);
        idle(400);
        assertEquals("b.jpg", ((TextView) activity.findViewById(R.id.full_image_title)).getText().toString());
        assertEquals(2, activity.album.getPhotos().size());

        // A filter that leaves none of the album's photos: going back still closes the viewer.
        App.getInstance().setMediaTypes(new HashSet<>(Collections.singleton("gif")));
        FullImageDisplayActivity empty = Robolectric.buildActivity(FullImageDisplayActivity.class, intent(album, 0)).setup().get();
        empty.finishAfterTransition();
        assertTrue(empty.isFinishing());
    }

    @Test
    public void albumSources() throws Exception {
        album("A", "a.jpg");
        File b = album("B", "b.jpg", "c.jpg");
        // Timeline with no album taken from the grid: every album's photos under "All Media".
        Intent timeline = intent(b, 2).putExtra("albumFilter", "Timeline");
        FullImageDisplayActivity all = open(timeline);
        assertEquals("All Media", all.album.getTitle());
        assertEquals(3, all.album.getPhotos().size());
        assertEquals(all.album.getPhotos().get(2).getDisplayName(),
                ((TextView) all.findViewById(R.id.full_image_title)).getText().toString());
        // Favorites: only the favourite photos.
        Photo favourite = App.getInstance().getAlbums().get(1).getPhotos().get(0);
        // The flag is set on the object, pushed through updateFavorite, and the albums are
        // reloaded, so the viewer builds Favorites from stored data.
        favourite.setFavorite(true);
        App.getInstance().getMediaLoader().updateFavorite(favourite);
        App.getInstance().reloadAlbums();
        FullImageDisplayActivity favourites = open(intent(b, 0).putExtra("albumFilter", "Favorites"));
        assertEquals(1, favourites.album.getPhotos().size());
        assertEquals(favourite.getPath(), favourites.album.getPhotos().get(0).getPath());
        // An album that is nowhere closes the viewer; so does a group with no album selected.
        assertTrue(open(intent(new File(b, "gone"), 0)).isFinishing());
        assertTrue(open(intent(b, 0).putExtra("showing_nested_group", true)).isFinishing());
        assertTrue(ShadowToast.showedToast("Oops, something went wrong!!"));
    }

    @Test
    public void theBarsHide5SecondsAfterOpeningWhenAutoHideIsOn() throws Exception {
        AppPrefs.setFlag(RuntimeEnvironment.getApplication().getString(R.string.pref_auto_hide_info_bar), true);
        FullImageDisplayActivity activity = open(intent(album("Trip", "a.jpg"), 0));
        // At 4 s the bars are still shown, and by 5.5 s both are gone, which brackets the 5 s
        // delay.
        idle(4000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_bar).getVisibility());
        idle(1500);
        assertEquals(View.GONE, activity.findViewById(R.id.top_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_bar).getVisibility());
    }
}
