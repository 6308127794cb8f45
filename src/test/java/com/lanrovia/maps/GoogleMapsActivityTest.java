/*
 * Opens the map screen from the album list's drawer on photos stored with EXIF date and position,
 * then checks the markers, camera, toast and the bottom sheet that tapping a marker opens. photo
 * writes and stores each picture, open starts the home screen, follows the intent its map item
 * starts and captures the GoogleMap into a field, and colour reads which drawable a marker's icon
 * was built from. The activity and map fields are set by open and read by each test after it, so
 * open must come first.
 */
package com.lanrovia.maps;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.BottomSheetBehavior;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.lanrovia.App;
import com.lanrovia.AppState;
import com.lanrovia.TestMedia;
import com.lanrovia.albumlist.AlbumListActivity;
import com.seltatra.lanrovia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

import seltatra.com.lanrovia.model.Photo;

import static com.lanrovia.AppState.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoogleMapsActivityTest {

    @Rule public final AppState appState = new AppState();

    private GoogleMapsActivity activity;
    private GoogleMap map;

    @Test
    public void locatedPhotosGetARedMarkerEachAndTheCameraMovesToTheNewest() throws Exception {
        // Two photos carry a position and one does not, so exactly two markers are expected.
        photo("old.jpg", "2017:03:01 10:00:00", 38.72, -9.14, null);
        photo("new.jpg", "2019:06:01 10:00:00", 48.85, 2.35, null);
        photo("plain.jpg", "2020:01:01 10:00:00", null, null, null);

        open();

        List<Marker> markers = map.getMarkers();
        assertEquals(2, markers.size());
        // Markers come newest first: new.jpg (2019) before old.jpg (2017); plain.jpg is the newest
        // of all but has no position and gets no marker.
        assertEquals("new.jpg", markers.get(0).getTitle());
        assertEquals(48.85, markers.get(0).getPosition().latitude, 1e-4);
        assertEquals(2.35, markers.get(0).getPosition().longitude, 1e-4);
        assertEquals("old.jpg", markers.get(1).getTitle());
        assertEquals(-9.14, markers.get(1).getPosition().longitude, 1e-4);
        assertEquals("red", colour(markers.get(0)));
        assertEquals("red", colour(markers.get(1)));
        // The camera centres on the newest located photo, latitude 48.85, at zoom exactly 10.
        assertEquals(48.85, map.getCameraPosition().target.latitude, 1e-4);
        assertEquals(10f, map.getCameraPosition().zoom, 0f);
        // The last dialog the screen showed is closed once loading has ended.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noLocatedPhotosShowsTheToast() throws Exception {
        photo("plain.jpg", "2020:01:01 10:00:00", null, null, null);

        open();

        // With no located photo the screen shows this toast and adds no marker.
        assertEquals("No location information found in your media library!", ShadowToast.getTextOfLatestToast());
        assertTrue(map.getMarkers().isEmpty());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void tappedMarkerTurnsGreenAndOpensTheSheetUntilItIsCollapsed() throws Exception {
        Photo photo = photo("new.jpg", "2019:06:01 10:00:00", 48.85, 2.35, "Paris");
        open();
        Marker marker = map.getMarkers().get(0);

        // Returning true marks the tap as consumed by the screen, so the map's own default
        // handling is skipped.
        assertTrue(map.getOnMarkerClickListener().onMarkerClick(marker));
        BottomSheetBehavior sheet = BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet));
        ImageView image = activity.findViewById(R.id.bottom_sheet_image);
        // The sheet image loads after the tap, so the test waits for a drawable before checking
        // colour, state and title.
        AppState.until(() -> image.getDrawable() != null);
        assertEquals("green", colour(marker));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        // The title joins the stored source and the photo's date on two lines, for example Paris,
        // a newline, then getDate().
        assertEquals("Paris\n" + photo.getDate(), ((TextView) activity.findViewById(R.id.bottom_sheet_title)).getText().toString());
        assertNotNull(image.getDrawable());

        // Setting COLLAPSED by hand is enough for the screen to take the sheet on to hidden and
        // reset the marker and title.
        sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        idle(1000);
        assertEquals("red", colour(marker));
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());
        assertEquals("", ((TextView) activity.findViewById(R.id.bottom_sheet_title)).getText().toString());
    }

    @Test
    public void backClosesTheSheetThenTheScreen() throws Exception {
        photo("new.jpg", "2019:06:01 10:00:00", 48.85, 2.35, "Paris");
        open();
        Marker marker = map.getMarkers().get(0);
        map.getOnMarkerClickListener().onMarkerClick(marker);
        idle(1000);

        // Back works in two steps: the first hides an open sheet and restores the marker while the
        // activity keeps running; only the next back finishes it.
        activity.onBackPressed();
        idle(1000);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet)).getState());
        assertEquals("red", colour(marker));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSecondTapWhileTheSheetIsOpenTurnsTheFirstMarkerRedAgain() throws Exception {
        photo("old.jpg", "2017:03:01 10:00:00", 38.72, -9.14, "Lisbon");
        photo("new.jpg", "2019:06:01 10:00:00", 48.85, 2.35, "Paris");
        open();
        Marker paris = map.getMarkers().get(0);
        Marker lisbon = map.getMarkers().get(1);

        // A second tap while the sheet is open moves the green icon to the new marker and puts its
        // place in the title.
        map.getOnMarkerClickListener().onMarkerClick(paris);
        idle(500);
        map.getOnMarkerClickListener().onMarkerClick(lisbon);
        idle(500);
        assertEquals("red", colour(paris));
        assertEquals("green", colour(lisbon));
        assertTrue(((TextView) activity.findViewById(R.id.bottom_sheet_title)).getText().toString().startsWith("Lisbon\n"));

        // Back then hides the sheet, and both markers end red.
        activity.onBackPressed();
        idle(1000);
        assertEquals("red", colour(paris));
        assertEquals("red", colour(lisbon));
    }

    /** Stores a photo of DCIM/Trip as the scan stores it: date, position and place from the file. */
    static Photo photo(String name, String date, Double lat, Double lon, String place) throws Exception {
        // Each photo is a 60x40 image in DCIM/Trip with its EXIF written; lat and lon may be null,
        // as for plain.jpg, which then gets no marker.
        File file = TestMedia.image("Trip", name, 60, 40);
        TestMedia.exif(file, date, lat, lon);
        // The file's modified time is set to the EXIF date, parsed in the EXIF layout yyyy:MM:dd
        // HH:mm:ss in the default time zone, so both sources give the same time.
        file.setLastModified(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(date).getTime());
        Photo photo = new Photo();
        photo.setPath(file.getPath());
        // source holds the place name shown in the sheet title and stays null when none is given.
        photo.setSource(place);
        // The photo is saved straight through the media loader instead of by running a scan.
        App.getInstance().getMediaLoader().savePhoto(photo);
        return photo;
    }

    /** Taps the home screen drawer's map item and starts the screen it opens; waits for the markers. */
    void open() {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent for the app's own package starts the home screen as a launcher would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        AlbumListActivity home = Robolectric.buildActivity(AlbumListActivity.class, launch).setup().get();
        home.findViewById(R.id.map_drawer).performClick();
        idle(100);
        // The drawer tap only records a started intent, which then builds the map activity, so the
        // test follows the real navigation.
        Intent intent = shadowOf(home).getNextStartedActivity();
        activity = Robolectric.buildActivity(GoogleMapsActivity.class, intent).setup().get();
        // The 3000 wait lets the screen load the photos and place its markers before the map is
        // fetched.
        idle(3000);
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        // getMapAsync hands the map back later; the short wait after it is what fills the map
        // field.
        fragment.getMapAsync(m -> map = m);
        idle(10);
    }

    /** Which of the marker drawables the marker's icon shows. */
    public static String colour(Marker marker) {
        // The icon's bitmap records the resource id it was created from, compared with the red and
        // green marker drawables; any other id reads as other.
        int drawable = shadowOf(marker.getIcon().getBitmap()).getCreatedFromResId();
        return drawable == R.drawable.marker_red ? "red" : drawable == R.drawable.marker_green ? "green" : "other";
    }
}
