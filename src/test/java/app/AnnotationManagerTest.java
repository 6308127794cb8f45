/*
 * Runs a MarkerManager on a map from SupportMapFragment under Robolectric, with markers as the
 * shared item list. update refills that list and dispatches a DiffUtil result. The tests then
 * compare the map's markers, their colours and tap results with the list.
 */
package app;

import android.os.Looper;
import android.support.v7.util.DiffUtil;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.lanrovia.AppState;
import com.lanrovia.maps.MapBaseActivity;
import com.lanrovia.maps.MarkerData;
import com.lanrovia.maps.MarkerManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.maps.GoogleMapAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.lanrovia.maps.GoogleMapsActivityTest.colour;
import static org.robolectric.Shadows.shadowOf;

/** The manager as GoogleMapsActivity drives it: the marker list refilled, then the diff dispatched. */
@RunWith(RobolectricTestRunner.class)
public class AnnotationManagerTest {

    @Rule public final AppState appState = new AppState();

    private final List<MarkerData> markers = new ArrayList<>();
    private final List<String> tapped = new ArrayList<>();
    private GoogleMap map;
    private MarkerManager<GoogleMap> manager;

    @Before
    public void attach() {
        // getMapAsync answers through the main looper, so the looper is idled before map is used.
        new SupportMapFragment().getMapAsync(m -> map = m);
        shadowOf(Looper.getMainLooper()).idle();
        manager = new MarkerManager<>(RuntimeEnvironment.getApplication(), markers, new GoogleMapAdapter());
        manager.attach(null, map);
        // As GoogleMapsActivity does: the layer index is the position in the marker list.
        manager.setOnAnnotationClickListener(a -> tapped.add(markers.get(a.getLayerIndex()).getTitle()));
    }

    @Test
    public void everyDispatchLeavesOneMarkerPerItemAndTapsFindTheirItem() {
        // Starting from the empty list, all three items are insertions and are drawn in list
        // order.
        update(marker("A", 1), marker("B", 2), marker("C", 3));
        assertEquals("[A, B, C]", titles());
        // Kept to check that C's marker object outlives the next update rather than being
        // replaced.
        Marker drawnC = map.getMarkers().get(2);

        // B taken out of the middle, D added at the end, C selected in place
        MarkerData c = marker("C", 3);
        c.setSelected(true);
        update(marker("A", 1), c, marker("D", 4));
        assertEquals("[A, C, D]", titles());
        assertSame(drawnC, map.getMarkers().get(1)); // the same place is the same item: kept, redrawn
        // A keeps the RED colour it was built with; C, marked selected, is drawn green.
        assertEquals("red", colour(map.getMarkers().get(0)));
        assertEquals("green", colour(map.getMarkers().get(1)));

        // A removed and E added in the same update
        update(c, marker("D", 4), marker("E", 5));
        assertEquals("[C, D, E]", titles());

        for (Marker marker : map.getMarkers()) {
            // The manager claims every marker still on the map (true), and each tap maps to the
            // list item at the marker's layer index. The titles [C, D, E], recorded in map order,
            // show that layer indices still match list positions after the moves.
            assertTrue(map.getOnMarkerClickListener().onMarkerClick(marker));
        }
        assertEquals("[C, D, E]", tapped.toString());
    }

    @Test
    public void aTapOnAMarkerTheManagerNoLongerHoldsIsNotHandedOn() {
        update(marker("A", 1), marker("B", 2));
        // Index 0 is A's marker, which the next update removes.
        Marker removed = map.getMarkers().get(0);
        update(marker("B", 2));

        // A marker the manager no longer holds gives false and records no tap. So does an object
        // that is not a marker at all.
        assertFalse(map.getOnMarkerClickListener().onMarkerClick(removed));
        assertFalse(manager.onNativeClick("not a marker"));
        assertEquals("[]", tapped.toString());
    }

    /** As MapBaseActivity.updateMarkers and GoogleMapsActivity.applyDiffResult do it. */
    private void update(MarkerData... list) {
        // calculateDiff runs while markers still holds the old items. With detectMoves false, a
        // reordering shows up as removals and insertions.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new MapBaseActivity.MarkerDiffCallback(markers, Arrays.asList(list)), false);
        markers.clear();
        markers.addAll(Arrays.asList(list));
        // Dispatched after the refill, so the tap listener's markers.get at a layer index sees the
        // new list.
        diff.dispatchUpdatesTo(manager);
    }

    private static MarkerData marker(String title, double latitude) {
        // Each title gets its own latitude, so the items stand apart by place; longitude is always
        // 10 and the colour RED.
        return new MarkerData(new GeoPoint(latitude, 10), title, MarkerData.MarkerColour.RED);
    }

    /** The titles of the markers on the map, in the order they were added. */
    private String titles() {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles.toString();
    }
}
