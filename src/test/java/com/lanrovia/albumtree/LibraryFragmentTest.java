/*
 * Tests the Library screen opened from the drawer: the cover tiles in its Albums and Tags rows,
 * where those tiles lead, and how its sort dialog reorders them. The covers helper lays out the
 * main grid, finds the row whose name matches, and returns that row's inner RecyclerView. The
 * tests then lay out that inner list and read or tap its tiles.
 */
package com.lanrovia.albumtree;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrovia.App;
import com.lanrovia.AppState;
import com.lanrovia.TestMedia;
import com.lanrovia.albumlist.AlbumListActivity;
import com.lanrovia.albumlist.Home;
import com.lanrovia.utils.AppPrefs;
import com.lanrovia.utils.PhotoSorter;
import com.seltatra.lanrovia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.lanrovia.AppState.idle;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentTest {

    @Rule public final AppState appState = new AppState();

    /** The covers of the Albums and Tags rows of the Library, laid out. */
    private static RecyclerView covers(AlbumListActivity activity, String row) {
        for (View group : Home.rows(Home.grid(activity))) {
            if (Home.texts(Home.grid(activity), R.id.nested_album_name).size() > 0
                    && row.equals(((android.widget.TextView) group.findViewById(R.id.nested_album_name)).getText().toString())) {
                return group.findViewById(R.id.nested_album_recycler);
            }
        }
        // Fails when none of the laid-out rows carries that name.
        throw new AssertionError("no row " + row);
    }

    @Test
    public void coversAreRowHighTilesThatOpenTheirAlbumOrTheirTag() throws Exception {
        File a = TestMedia.image("Trips", "a.jpg", 40, 30);
        AlbumListActivity activity = Home.startScanned(1);
        Home.tag(a, "Beach", false);
        Home.drawerItem(activity, R.id.nested_groups_drawer);

        View album = Home.rows(covers(activity, "Albums")).get(0);
        // The tile height is 3/10 of the screen height; a 1920-pixel screen, for example, gives
        // 576.
        int size = App.getInstance().getScreenHeight() * 3 / 10;
        // As high as the row, as wide as the cover's shape (aspect ratio is on by default).
        assertEquals(size, album.getLayoutParams().height);
        // The width follows the 40×30 image: 576 × 40 / 30.0 gives 768, worked in double and then
        // truncated.
        assertEquals((int) (size * 40 / 30.0), album.getLayoutParams().width);
        album.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(new File(TestMedia.dcim(), "Trips").getPath(), next.getStringExtra("album"));
        // An album cover passes the folder path in "album" and no filter.
        assertNull(next.getStringExtra("albumFilter"));

        // a.jpg carries only one tag, so the Tags row has a single tile, Beach, which passes the
        // tag name together with the "show_tags" filter.
        Home.rows(covers(activity, "Tags")).get(0).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals("Beach", next.getStringExtra("album"));
        assertEquals("show_tags", next.getStringExtra("albumFilter"));
    }

    @Test
    public void sortInTheLibraryHasNoColumnChoiceAndReSortsItsAlbumsRow() throws Exception {
        // The folders are created out of alphabetical order, so that only a sort can produce the
        // expected order.
        TestMedia.image("Beta", "a.jpg", 40, 30);
        TestMedia.image("Alpha", "b.jpg", 40, 30);
        TestMedia.image("Gamma", "c.jpg", 40, 30);
        AlbumListActivity activity = Home.startScanned(3);
        Home.drawerItem(activity, R.id.nested_groups_drawer);

        Home.menu(activity, R.id.sort_options);
        AlertDialog dialog = (AlertDialog) Home.dialog();
        // The sort dialog hides the column choice on this screen.
        assertEquals(View.GONE, dialog.findViewById(R.id.columns_group).getVisibility());
        dialog.findViewById(R.id.sort_by_alpha).performClick();
        dialog.findViewById(R.id.order_descending).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(500);
        // The choice is saved as the Library's sort order, and the Albums row is reordered from Z
        // to A.
        assertEquals(PhotoSorter.SortOrder.AlphabeticalDesc, AppPrefs.getNestedListGroup());
        assertEquals(asList("Gamma", "Beta", "Alpha"), Home.texts(covers(activity, "Albums"), R.id.album_title));
    }
}
