/*
 * Checks equality in the model. Photos whose paths differ only in letter case are one photo, in
 * equals and also in a HashSet, so hashCode must ignore case too. A PhotoAlbum without a path
 * compares with one that has a path without failing, and two pathless albums with the same title
 * are equal.
 */
package seltatra.com.lanrovia.model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    private static Photo photo(String path) {
        // Only the path varies; every other constructor argument is fixed.
        return new Photo(1500000000000L, path, "Trip", "1", 0, 0, "a.jpg", "image/jpeg");
    }

    @Test
    public void photosAreOneByPathIgnoringCaseAlsoInHashSets() {
        assertEquals(1, new HashSet<>(Arrays.asList(photo("/DCIM/Trip/a.jpg"), photo("/dcim/trip/A.JPG"))).size());
        assertTrue(new HashSet<>(Arrays.asList(photo("/DCIM/Trip/a.jpg"))).contains(photo("/dcim/Trip/a.jpg")));
    }

    @Test
    public void albumsWithoutAPathCompareWithoutACrash() {
        PhotoAlbum favorites = new PhotoAlbum("Favorites");
        PhotoAlbum trip = new PhotoAlbum("Trip");
        trip.setPath("/DCIM/Trip");
        assertFalse(favorites.equals(trip));
        assertFalse(trip.equals(favorites));
        assertTrue(favorites.equals(new PhotoAlbum("Favorites")));
    }
}
