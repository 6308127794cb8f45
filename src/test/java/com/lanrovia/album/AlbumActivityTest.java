/*
 * Drives AlbumActivity and the screens around it under Robolectric, with DeviceScanner as a
 * shadow, against real files in DCIM. Before each test, media() writes Trip, with two JPEGs, a GIF
 * and a video at set times, and Home, with one PNG, then scans so the library matches the disk.
 * Tests open screens through start, which sets each one up and idles. They read the grid through
 * cells and drive menus, dialogs and action-mode items directly. Asynchronous work is awaited with
 * until, idle or, for transfers, a PhotosUpdated subscriber.
 */
package com.lanrovia.album;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanrovia.App;
import com.lanrovia.AppState;
import com.lanrovia.DeviceScanner;
import com.lanrovia.TestMedia;
import com.lanrovia.albumlist.AlbumListActivity;
import com.lanrovia.fullimage.FullImageDisplayActivity;
import com.lanrovia.fullimage.NewTagActivity;
import com.lanrovia.fullimage.NewTagActivityTest;
import com.lanrovia.utils.AppEvent;
import com.lanrovia.utils.AppPrefs;
import com.lanrovia.utils.MediaScanner;
import com.lanrovia.utils.PhotoSorter;
import com.r0adkll.slidr.widget.SliderPanel;
import com.seltatra.lanrovia.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import seltatra.com.lanrovia.model.Photo;
import seltatra.com.lanrovia.model.PhotoAlbum;
import seltatra.com.lanrovia.services.MediaScanTask;

import static com.lanrovia.AppState.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The album screen as the user runs it: the album list's scan has placed the media in the library. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceScanner.class)
public class AlbumActivityTest {

    /**
     * JUnit applies the rule around each test, including the media() setup that runs before it.
     */
    @Rule public final AppState appState = new AppState();

    /**
     * Last-modified times in epoch milliseconds, rising in the order of their names; the month
     * headers the tests assert come from them.
     */
    static final long JAN = 1578218400000L, FEB = 1580896800000L, MAR = 1583402400000L;
    final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void media() throws Exception {
        TestMedia.image("Trip", "jan.jpg", 40, 30).setLastModified(JAN);
        TestMedia.image("Trip", "mar.jpg", 30, 40).setLastModified(MAR);
        // MAR + 1000 makes anim.gif the newest file, so it sorts before mar.jpg in date-descending
        // order.
        TestMedia.image("Trip", "anim.gif", 20, 20).setLastModified(MAR + 1000);
        TestMedia.video("Trip", "clip.mp4").setLastModified(FEB);
        // No time is set, so home.png keeps the time at which it was written.
        TestMedia.image("Home", "home.png", 10, 10);
        scan();
    }

    static void scan() {
        // The scan indexes DCIM, and reloadAlbums then rebuilds the App's album list that
        // library() and the screens read. Tests call this again after changing tags or favourites.
        MediaScanTask.runMediaScan(false);
        App.getInstance().reloadAlbums();
    }

    static void idle() {
        // The short settle used after most UI steps; slower steps call AppState.idle with a larger
        // value.
        AppState.idle(50);
    }

    Intent album(String folder) {
        // The album is named by its folder's full path, which exists as a string even for a folder
        // that is not on disk, such as Nowhere.
        return new Intent(app, AlbumActivity.class).putExtra("album", new File(TestMedia.dcim(), folder).getPath());
    }

    <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup takes the activity to resumed and visible; the idle afterwards lets loads posted
        // from those callbacks fill the grid before it is read.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        idle();
        return screen;
    }

    AlbumActivity open(Intent intent) {
        return start(AlbumActivity.class, intent).get();
    }

    /** 40 photos of January in the album "Many", more than the screen shows. */
    static void many() throws Exception {
        for (int i = 0; i < 40; i++) {
            // Names run from p00 to p39 with times one minute apart, all in one month.
            // Date-descending order therefore puts p39 first and p37 at position 2.
            TestMedia.image("Many", String.format("p%02d.png", i), 8, 8).setLastModified(JAN + i * 60000L);
        }
        scan();
    }

    static PhotoAlbum library(String title) {
        for (PhotoAlbum album : App.getInstance().getAlbums()) {
            // Returns the first album with a matching title, or null when none matches.
            if (album.getTitle().equals(title)) return album;
        }
        return null;
    }

    static Photo photo(String name) {
        // name is relative to DCIM, as in "Trip/mar.jpg"; after a delete the tests expect null
        // here.
        return App.getInstance().getMediaLoader().getPhotoByPath(new File(TestMedia.dcim(), name).getPath());
    }

    static void tag(String name, String... tags) {
        Photo photo = photo(name);
        for (String tag : tags) {
            // Each tag goes on the photo and into the loader's tag list, and updateTags then saves
            // the photo once. Screens see the change only after the next scan or reload.
            photo.addTag(tag);
            App.getInstance().getMediaLoader().addTag(tag);
        }
        App.getInstance().getMediaLoader().updateTags(photo);
    }

    static List<String> files(String folder) {
        List<String> names = new ArrayList<>(Arrays.asList(new File(TestMedia.dcim(), folder).list()));
        // Sorted so that assertions do not depend on the order of the directory listing.
        Collections.sort(names);
        return names;
    }

    static RecyclerView grid(Activity activity) {
        return activity.findViewById(R.id.album_grid);
    }

    /** The grid as the user reads it: photo names, and month headers in brackets. */
    static List<String> cells(Activity activity) {
        List<String> cells = new ArrayList<>();
        // Reads the adapter's current items, not its views, so rows that are off screen are
        // included. Any item that is not an ImageItem is treated as a HeaderItem.
        for (Object item : ((PureFlexibleAdapter) grid(activity).getAdapter()).getCurrentItems()) {
            cells.add(item instanceof ImageItem ? ((ImageItem) item).getPhoto().getDisplayName()
                    : "[" + ((HeaderItem) item).getHeader().getTitle() + "]");
        }
        return cells;
    }

    /** The content URI the media scanner gave the file. */
    static Uri uri(String path) {
        // Gives null for a path that was never added to the store.
        return DeviceScanner.store().uris.get(path);
    }

    static View cell(Activity activity, int position) {
        // The position must have a bound holder; a cell that is off screen has none.
        return grid(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    static void await(Activity activity, List<String> expected) throws InterruptedException {
        until(() -> expected.equals(cells(activity)));
        // Repeats the comparison after until, so the failure shows the grid's actual contents if
        // they still differ.
        assertEquals(expected, cells(activity));
    }

    static Menu actionMode(Activity activity) {
        // The action-mode bar exists only while a selection is active. Its menu is taken from the
        // first ActionMenuView child, or null if there is none.
        ActionBarContextView bar = activity.findViewById(R.id.action_mode_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionMenuView) return ((ActionMenuView) bar.getChildAt(i)).getMenu();
        }
        return null;
    }

    @Test
    public void albumOpensWithItsMediaUnderMonthHeadersInTheSavedOrder() {
        // Saved before the screen opens, so the activity reads the sort order on create.
        AppPrefs.setAlbumSort(library("Trip"), PhotoSorter.SortOrder.GroupDateDescending.ordinal());
        AlbumActivity activity = open(album("Trip"));

        assertEquals("Trip", activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("[Mar 2020]", "anim.gif", "mar.jpg", "[Feb 2020]", "clip.mp4", "[Jan 2020]", "jan.jpg"),
                cells(activity));
        // GIFs and videos carry their badge; photos none.
        assertEquals(View.VISIBLE, cell(activity, 1).findViewById(R.id.metadata_icon).getVisibility());
        assertEquals(View.GONE, cell(activity, 2).findViewById(R.id.metadata_icon).getVisibility());
        assertEquals(View.VISIBLE, cell(activity, 4).findViewById(R.id.metadata_icon).getVisibility());
    }

    @Test
    public void timelineFavoritesAndTagAlbumsOpenTheSameWay() {
        Photo mar = photo("Trip/mar.jpg");
        mar.setFavorite(true);
        App.getInstance().getMediaLoader().updateFavorite(mar);
        tag("Trip/jan.jpg", "beach");
        tag("Home/home.png", "beach");
        // Rescans so that the favourite and the tags reach the albums the screens read.
        scan();

        AlbumActivity timeline = open(new Intent(app, AlbumActivity.class).putExtra("Timeline", true));
        assertEquals(app.getString(R.string.timeline), timeline.getSupportActionBar().getTitle());
        // The timeline holds all five files from both albums.
        assertEquals(5, cells(timeline).size());
        // The viewer gets the same filter and finds the same album.
        cell(timeline, 0).performClick();
        Intent viewer = shadowOf(timeline).getNextStartedActivity();
        assertEquals("Timeline", viewer.getStringExtra("albumFilter"));
        FullImageDisplayActivity full = start(FullImageDisplayActivity.class, viewer).get();
        // The viewer must resolve the same filter to the same list, so its first photo is the
        // grid's first cell.
        assertEquals(cells(timeline).get(0), ((TextView) full.findViewById(R.id.full_image_title)).getText().toString());

        AlbumActivity favorites = open(new Intent(app, AlbumActivity.class).putExtra("Favorites", true));
        assertEquals(Collections.singletonList("mar.jpg"), cells(favorites));
        assertEquals("Favorites", favorites.getScreenTitle());

        AlbumActivity tag = open(new Intent(app, AlbumActivity.class).putExtra("album", "beach").putExtra("albumFilter", "show_tags"));
        assertEquals("beach", tag.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("home.png", "jan.jpg"), cells(tag));
        cell(tag, 0).performClick();
        assertEquals("show_tags", shadowOf(tag).getNextStartedActivity().getStringExtra("albumFilter"));
    }

    @Test
    public void tapOpensTheViewerAtThePhotoAndComingBackScrollsToWhereItEnded() throws Exception {
        // With 40 photos, position 39 is off screen when the grid opens.
        many();
        ActivityController<AlbumActivity> controller = start(AlbumActivity.class, album("Many"));
        AlbumActivity activity = controller.get();
        idle();
        cell(activity, 2).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FullImageDisplayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("position", -1));
        // Pausing and stopping the grid matches the viewer covering it.
        controller.pause().stop();

        // The viewer opens at that photo, the user pages to the last one and goes back.
        FullImageDisplayActivity viewer = start(FullImageDisplayActivity.class, intent).get();
        idle();
        assertEquals("p37.png", ((TextView) viewer.findViewById(R.id.full_image_title)).getText().toString());
        ((ViewPager) viewer.findViewById(R.id.images_viewpager)).setCurrentItem(39);
        viewer.finishAfterTransition();
        // Before reentry the last row has no holder, which shows that the later scroll is what
        // brings it on screen.
        assertNull(grid(activity).findViewHolderForAdapterPosition(39));
        // Passes the viewer's result in by hand, in place of a shared-element return, before the
        // screen restarts.
        activity.onActivityReenter(shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        controller.restart().resume();
        // A longer idle so that the scroll can settle.
        AppState.idle(100);
        assertNotNull(grid(activity).findViewHolderForAdapterPosition(39));
    }

    @Test
    public void inPickerModeTheTapReturnsThePhotosContentUriToTheAlbumList() {
        // Another app asks for a photo: the album list opens in picker mode.
        AlbumListActivity list = start(AlbumListActivity.class,
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")).get();
        // AlbumItem opens the album for request 1234.
        list.startActivityForResult(album("Trip"), 1234);
        // Opening the intent recorded for the list runs the album as the list's child for that
        // request.
        AlbumActivity activity = open(shadowOf(list).getNextStartedActivityForResult().intent);
        // Position 1 in the default date order is mar.jpg.
        cell(activity, 1).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(uri(photo("Trip/mar.jpg").getPath()), shadowOf(activity).getResultIntent().getData());

        // Returns the album's result to the list, which forwards the same URI and finishes; picker
        // mode is then off.
        shadowOf(list).receiveResult(activity.getIntent(), Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        assertTrue(list.isFinishing());
        assertEquals(uri(photo("Trip/mar.jpg").getPath()), shadowOf(list).getResultIntent().getData());
        assertFalse(App.getInstance().isImagePicker());
    }

    @Test
    public void thePickerPicksOnePhotoWithoutSelectionOrMenu() {
        // Starting the list with ACTION_PICK puts the album opened next into picker mode.
        start(AlbumListActivity.class, new Intent(Intent.ACTION_PICK));
        AlbumActivity activity = open(album("Trip"));
        assertEquals(0, activity.<android.support.v7.widget.Toolbar>findViewById(R.id.toolbar).getMenu().size());
        // In picker mode a long press starts no action mode, so no bar appears.
        cell(activity, 0).performLongClick();
        idle();
        assertNull(activity.findViewById(R.id.action_mode_bar));
    }

    @Test
    public void theGridRefreshesOnScanEventsAndAfterAPhotoIsRemoved() throws Exception {
        AlbumActivity activity = open(album("Trip"));
        assertEquals(Arrays.asList("anim.gif", "mar.jpg", "clip.mp4", "jan.jpg"), cells(activity));

        // new.jpg gets the latest time, so it must appear first once the scan reports it.
        TestMedia.image("Trip", "new.jpg", 10, 10).setLastModified(MAR + 5000);
        MediaScanTask.runMediaScan(true);
        await(activity, Arrays.asList("new.jpg", "anim.gif", "mar.jpg", "clip.mp4", "jan.jpg"));

        // The viewer finds the file gone: the row goes and PhotosUpdated is posted.
        Photo gone = photo("Trip/mar.jpg");
        // The file is removed from disk and from the loader before the event is posted, so the
        // screen's refresh drops the row.
        new File(gone.getPath()).delete();
        App.getInstance().getMediaLoader().deletePhoto(gone);
        EventBus.getDefault().post(new AppEvent.PhotosUpdated(Collections.singletonList(gone)));
        await(activity, Arrays.asList("new.jpg", "anim.gif", "clip.mp4", "jan.jpg"));
    }

    static Dialog menu(AlbumActivity activity, int id) {
        // Calls the handler directly with a stand-alone menu item and returns the last dialog
        // shown.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the choice with this label in the filter dialog's list. */
    static void tick(Dialog dialog, String label) {
        ViewGroup list = dialog.findViewById(R.id.image_options_recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches rows by their visible label and taps every row that matches; an unknown
            // label taps nothing.
            if (((TextView) list.getChildAt(i)).getText().toString().equals(label)) list.getChildAt(i).performClick();
        }
    }

    /** Opens the filter, taps the view (a tab or the ALL switch) and these choices, applies. */
    static void filter(AlbumActivity activity, int view, String... choices) {
        Dialog dialog = menu(activity, R.id.filter_options);
        // Taps a tab or toggles the ALL switch; the idle lets the tab's list fill before any
        // choice is tapped.
        dialog.findViewById(view).performClick();
        idle();
        for (String choice : choices) {
            tick(dialog, choice);
        }
        apply(dialog);
    }

    static void apply(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void filterNarrowsTheGridByMediaTypeTagAndLocationAndClearRestoresIt() throws Exception {
        tag("Trip/jan.jpg", "beach", "sun");
        tag("Trip/mar.jpg", "beach");
        Photo mar = photo("Trip/mar.jpg");
        mar.setSource("Paris");
        App.getInstance().getMediaLoader().savePhoto(mar);
        scan();
        AlbumActivity activity = open(album("Trip"));

        filter(activity, R.id.filter_media_type, "image", "gif");
        await(activity, Collections.singletonList("clip.mp4"));
        // Any ticked tag is enough here: jan.jpg has both tags and mar.jpg has only beach.
        filter(activity, R.id.filter_tag_title, "sun", "beach");
        await(activity, Arrays.asList("mar.jpg", "jan.jpg"));
        // Nothing new is ticked, yet only jan.jpg remains, so the tag ticks carry over and the
        // switch requires every tag.
        filter(activity, R.id.tag_exclusive);
        await(activity, Collections.singletonList("jan.jpg"));
        // Paris was saved as mar.jpg's source before the scan, and that is what the location tab
        // lists.
        filter(activity, R.id.filter_location_title, "Paris");
        await(activity, Collections.singletonList("mar.jpg"));

        Dialog dialog = menu(activity, R.id.filter_options);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        await(activity, Arrays.asList("anim.gif", "mar.jpg", "clip.mp4", "jan.jpg"));
    }

    @Test
    public void sortDialogChangesTheOrderAndColumnsOfThisAlbum() throws Exception {
        AlbumActivity activity = open(album("Trip"));
        Dialog dialog = menu(activity, R.id.sort_options);
        // save_sort_settings is left as it is, so the choice is stored for Trip alone, as the
        // column check below shows.
        dialog.findViewById(R.id.sort_by_alpha).performClick();
        dialog.findViewById(R.id.order_ascending).performClick();
        dialog.findViewById(R.id.four_columns).performClick();
        apply(dialog);
        await(activity, Arrays.asList("anim.gif", "clip.mp4", "jan.jpg", "mar.jpg"));
        assertEquals(4, ((StaggeredGridLayoutManager) grid(activity).getLayoutManager()).getSpanCount());
        assertEquals(4, AppPrefs.getAlbumColumns(library("Trip")));
    }

    @Test
    public void editTagsOpensTheTagEditorForThisAlbum() {
        AlbumActivity activity = open(album("Trip"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.edit_tags));
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewTagActivity.class.getName(), editor.getComponent().getClassName());
        // Opening the editor makes this album the App's selected album.
        assertEquals(library("Trip").getPath(), App.getInstance().getSelectedAlbum().getPath());

        // The editor tags a photo and closes with RESULT_OK: the filter's tag tab lists the tag at once.
        tag("Trip/jan.jpg", "fluffy");
        // The tag exists before the result arrives, so the RESULT_OK handling must refresh the
        // tags for the filter to list it.
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, null);
        idle();
        Dialog dialog = menu(activity, R.id.filter_options);
        dialog.findViewById(R.id.filter_tag_title).performClick();
        idle();
        List<String> tags = NewTagActivityTest.texts(dialog.findViewById(R.id.image_options_recycler), R.id.tag_text);
        assertTrue(tags.toString(), tags.contains("fluffy"));
    }

    @Test
    public void longPressSelectsTapsAddOrRemoveAndShareSendsTheFiles() {
        AlbumActivity activity = open(album("Trip"));
        // The long press selects cell 0; the taps then add cells 2 and 1 and remove cell 0, which
        // leaves two selected.
        cell(activity, 0).performLongClick();
        idle();
        assertEquals("1", activity.<ActionBarContextView>findViewById(R.id.action_mode_bar).getTitle().toString());
        cell(activity, 2).performClick();
        cell(activity, 1).performClick();
        cell(activity, 0).performClick();
        idle();
        assertEquals("2", activity.<ActionBarContextView>findViewById(R.id.action_mode_bar).getTitle().toString());
        assertEquals(View.GONE, cell(activity, 0).findViewById(R.id.image_activated).getVisibility());
        assertEquals(View.VISIBLE, cell(activity, 2).findViewById(R.id.image_activated).getVisibility());

        actionMode(activity).performIdentifierAction(R.id.share_selected, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Shared in grid order, mar.jpg at 1 and clip.mp4 at 2, as the content URIs the store
        // handed out.
        assertEquals(Arrays.asList(uri(photo("Trip/mar.jpg").getPath()), uri(photo("Trip/clip.mp4").getPath())), uris);
    }

    @Test
    public void deleteRemovesTheSelectedFilesAndRows() throws Exception {
        AlbumActivity activity = open(album("Trip"));
        // Cells 1 and 3 are mar.jpg and jan.jpg.
        cell(activity, 1).performLongClick();
        cell(activity, 3).performClick();
        idle();
        actionMode(activity).performIdentifierAction(R.id.delete_selected, 0);
        await(activity, Arrays.asList("anim.gif", "clip.mp4"));
        for (String name : new String[]{"Trip/mar.jpg", "Trip/jan.jpg"}) {
            assertFalse(new File(TestMedia.dcim(), name).exists());
            assertNull(photo(name));
        }
    }

    @Test
    public void copyAndMoveToAnotherAlbumPutTheFilesInItsFolderAndAlbum() throws Exception {
        AlbumActivity activity = open(album("Trip"));
        // Cell 3 is jan.jpg, and a copy leaves Trip's grid unchanged.
        transfer(activity, 3, R.id.copy_selected, "Home");
        assertEquals(Arrays.asList("anim.gif", "mar.jpg", "clip.mp4", "jan.jpg"), cells(activity));
        assertTrue(new File(TestMedia.dcim(), "Trip/jan.jpg").exists());
        assertNotNull(photo("Home/jan.jpg"));

        // Cell 1 is mar.jpg; the move drops its row here and adds both the file and the photo to
        // Home.
        transfer(activity, 1, R.id.move_selected, "Home");
        assertEquals(Arrays.asList("anim.gif", "clip.mp4", "jan.jpg"), cells(activity));
        assertNull(photo("Trip/mar.jpg"));
        assertEquals(Arrays.asList("home.png", "jan.jpg", "mar.jpg"), files("Home"));
        List<String> home = new ArrayList<>();
        for (Photo p : App.getInstance().getMediaLoader().getPhotosInAlbum(new File(TestMedia.dcim(), "Home").getPath())) {
            home.add(p.getDisplayName());
        }
        Collections.sort(home);
        assertEquals(Arrays.asList("home.png", "jan.jpg", "mar.jpg"), home);

        // A copy that fails to read its file adds nothing to the other album.
        assertTrue(new File(TestMedia.dcim(), "Trip/clip.mp4").delete());
        // After the move, cell 1 is clip.mp4, whose file was just deleted, so the copy has nothing
        // to read.
        transfer(activity, 1, R.id.copy_selected, "Home");
        assertNull(photo("Home/clip.mp4"));
        assertEquals(Arrays.asList("home.png", "jan.jpg", "mar.jpg"), files("Home"));
    }

    /** Posted after a transfer's refreshes: the album screen subscribed first. */
    public static class Transferred {
        /**
         * The subscriber runs on a background thread, and the latch lets the test thread see that
         * it ran.
         */
        final CountDownLatch done = new CountDownLatch(1);

        @Subscribe(threadMode = ThreadMode.BACKGROUND)
        public void on(AppEvent.PhotosUpdated event) {
            done.countDown();
        }
    }

    /** Selects the photo in this cell, takes the copy or move action, picks the album in the chooser. */
    static void transfer(Activity activity, int position, int action, String title) throws InterruptedException {
        cell(activity, position).performLongClick();
        idle();
        actionMode(activity).performIdentifierAction(action, 0);
        idle();
        Transferred transferred = new Transferred();
        // Registered before the pick so the event cannot be missed, and unregistered afterwards so
        // later posts do not reach it.
        EventBus.getDefault().register(transferred);
        pick(title);
        // Waits for the PhotosUpdated that the transfer posts; the idle that follows lets the
        // screen finish its own refresh.
        until(() -> transferred.done.getCount() == 0);
        EventBus.getDefault().unregister(transferred);
        idle();
    }

    /** Taps the album with this title in the album chooser. */
    static void pick(String title) {
        android.support.v7.widget.RecyclerView list = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.album_name);
            if (name.getText().toString().equals(title)) list.getChildAt(i).performClick();
        }
        // A longer idle so that the transfer the tap starts gets going.
        AppState.idle(200);
    }

    @Test
    public void backFirstClearsTheSelectionThenClosesAndASwipeClosesToo() throws Exception {
        AlbumActivity activity = open(album("Trip"));
        cell(activity, 0).performLongClick();
        idle();
        // The first back only ends the selection; the second one finishes the screen.
        activity.onBackPressed();
        idle();
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, cell(activity, 0).findViewById(R.id.image_activated).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Slidr wraps the screen in its panel; a finished slide to the right closes the screen.
        AlbumActivity other = open(album("Trip"));
        SliderPanel panel = (SliderPanel) ((ViewGroup) other.getWindow().getDecorView()).getChildAt(0);
        // The panel's listener is private, so it is read by reflection and onClosed is called as
        // if a slide had finished.
        Field listener = SliderPanel.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((SliderPanel.OnPanelSlideListener) listener.get(panel)).onClosed();
        assertTrue(other.isFinishing());
    }

    @Test
    public void tapFindsThePhotoThroughHeadersAndTheAlbumsSavedTagFilter() throws Exception {
        tag("Trip/jan.jpg", "beach");
        tag("Trip/mar.jpg", "beach");
        scan();
        AppPrefs.setAlbumSort(library("Trip"), PhotoSorter.SortOrder.GroupDateDescending.ordinal());
        AppPrefs.setAlbumTags(library("Trip"), Collections.singletonList("beach"));
        AlbumActivity activity = open(album("Trip"));
        await(activity, Arrays.asList("[Mar 2020]", "mar.jpg", "[Jan 2020]", "jan.jpg"));

        // Position 3 is jan.jpg, under the second header, so the tap has to map past headers and
        // through the saved tag filter.
        cell(activity, 3).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        FullImageDisplayActivity viewer = start(FullImageDisplayActivity.class, intent).get();
        assertEquals("jan.jpg", ((TextView) viewer.findViewById(R.id.full_image_title)).getText().toString());

        start(AlbumListActivity.class, new Intent(Intent.ACTION_PICK));
        AlbumActivity picker = open(album("Trip"));
        // The picker must show the same grid before its tap is checked.
        await(picker, cells(activity));
        cell(picker, 3).performClick();
        assertEquals(uri(photo("Trip/jan.jpg").getPath()), shadowOf(picker).getResultIntent().getData());
    }

    @Test
    public void anAlbumThatIsGoneClosesTheScreen() throws Exception {
        // The folder does not exist, so the screen finishes and shows a toast.
        AlbumActivity missing = open(album("Nowhere"));
        assertTrue(missing.isFinishing());
        assertEquals("Oops, something went wrong!!", ShadowToast.getTextOfLatestToast());

        AlbumActivity activity = open(album("Trip"));
        cell(activity, 0).performLongClick();
        // Selects all four cells, so the delete empties the album and the screen closes.
        for (int i = 1; i < 4; i++) cell(activity, i).performClick();
        idle();
        actionMode(activity).performIdentifierAction(R.id.delete_selected, 0);
        until(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteOnTheSdCardAsksForTheCardOnceThenRemovesFilesAndRows() throws Exception {
        File card = AppState.card();
        File folder = new File(card, "DCIM/Cards");
        folder.mkdirs();
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            // Two copies of jan.jpg, so the folder still holds a file after one is deleted.
            Files.copy(new File(TestMedia.dcim(), "Trip/jan.jpg").toPath(), new File(folder, name).toPath());
        }
        MediaScanner.scanFileOrDirectory(folder, null, null, false);
        App.getInstance().reloadAlbums();
        AlbumActivity activity = open(new Intent(app, AlbumActivity.class).putExtra("album", folder.getPath()));
        cell(activity, 0).performLongClick();
        idle();
        actionMode(activity).performIdentifierAction(R.id.delete_selected, 0);
        idle();
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.need_sd_to_proceed), ask.getTitleView().getText().toString());
        // Accepting the prompt starts the document-tree picker, and the result grants the card's
        // root.
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(NewTagActivityTest.Tree.grant(card.getPath())));

        // The first delete stopped at the prompt, so the selection is made again and the delete
        // retried now that access is granted.
        cell(activity, 0).performLongClick();
        idle();
        actionMode(activity).performIdentifierAction(R.id.delete_selected, 0);
        await(activity, Collections.singletonList("a.jpg"));
        assertFalse(new File(folder, "b.jpg").exists());
        assertNull(App.getInstance().getMediaLoader().getPhotoByPath(new File(folder, "b.jpg").getPath()));
    }

    @Test
    public void aSavedAllTagsFilterComesBackAndAnEmptyOrCancelledFilterKeepsTheGrid() throws Exception {
        tag("Trip/jan.jpg", "beach", "sun");
        tag("Trip/mar.jpg", "beach");
        scan();
        // Saving TAG_EXCLUSIVE with the tags brings the all-tags mode back on open.
        AppPrefs.setAlbumTags(library("Trip"), Arrays.asList("sun", "beach", "TAG_EXCLUSIVE"));
        AlbumActivity activity = open(album("Trip"));
        await(activity, Collections.singletonList("jan.jpg"));

        Dialog dialog = menu(activity, R.id.filter_options);
        assertTrue(((android.widget.CompoundButton) dialog.findViewById(R.id.tag_exclusive)).isChecked());
        // The media-type tab has nothing ticked, so apply is refused with a toast and the dialog
        // stays open.
        dialog.findViewById(R.id.filter_media_type).performClick();
        idle();
        apply(dialog);
        assertEquals("Please select one or more filters to apply.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        await(activity, Collections.singletonList("jan.jpg"));
    }

    @Test
    public void copyRenamesOnANameClashAndRefusesTheAlbumItselfAndTheDefaultSortReachesOtherAlbums() throws Exception {
        AlbumActivity activity = open(album("Trip"));
        cell(activity, 3).performLongClick();
        idle();
        actionMode(activity).performIdentifierAction(R.id.copy_selected, 0);
        idle();
        // Copying a photo into its own album is refused with a toast.
        pick("Trip");
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Image is already part of Trip album!", ShadowToast.getTextOfLatestToast());
        transfer(activity, 3, R.id.copy_selected, "Home");
        // The second copy meets the existing jan.jpg in Home and is saved as jan_new.jpg.
        transfer(activity, 3, R.id.copy_selected, "Home");
        assertEquals(Arrays.asList("home.png", "jan.jpg", "jan_new.jpg"), files("Home"));
        assertEquals(Arrays.asList("anim.gif", "clip.mp4", "jan.jpg", "mar.jpg"), files("Trip"));

        // Sort without "save for this album": the choice becomes every album's default.
        Dialog dialog = menu(activity, R.id.sort_options);
        // Turns saving for this album off, so the choice becomes the default that Home picks up.
        dialog.findViewById(R.id.save_sort_settings).performClick();
        dialog.findViewById(R.id.sort_by_alpha).performClick();
        dialog.findViewById(R.id.order_ascending).performClick();
        dialog.findViewById(R.id.two_columns).performClick();
        apply(dialog);
        await(activity, Arrays.asList("anim.gif", "clip.mp4", "jan.jpg", "mar.jpg"));
        assertEquals(2, AppPrefs.getAlbumColumns(library("Home")));
        assertEquals(PhotoSorter.SortOrder.AlphabeticalAsc, AppPrefs.getAlbumSort(library("Home")));
    }

    @Test
    public void theFastScrollersBubbleNamesTheMonthAlsoWithoutHeaders() throws Exception {
        many();
        AlbumActivity activity = open(album("Many"));
        PureFastScroller scroller = activity.findViewById(R.id.fast_scroller);
        long now = SystemClock.uptimeMillis();
        float x = scroller.getWidth() - 5;
        // A down near the right edge and a move form one drag of the scroller's handle.
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 100, 0));
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, 300, 0));
        idle();
        // Many's default order has no headers, so the month in the bubble comes from the photos'
        // own dates.
        assertEquals("Jan 2020", ((TextView) scroller.findViewById(R.id.fast_scroller_bubble)).getText().toString());
    }
}
