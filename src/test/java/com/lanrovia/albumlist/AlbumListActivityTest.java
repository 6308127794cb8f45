/*
 * Robolectric tests drive the album list screen as a user would: each test makes small images
 * under TestMedia's folders, starts the activity through Home, then picks menu items, drawer
 * entries, dialog buttons and touch gestures and checks views, started intents, preferences and
 * the gallery database. Scans run off the main thread, so most checks wait with AppState.until or
 * idle instead of asserting at once. The AppState rule is applied to every test. The helpers at
 * the end count photos per nested row and act out a pull-to-refresh, calling SwipeRefreshLayout's
 * listener by hand because its animation never ends here.
 */
package com.lanrovia.albumlist;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.ajalt.reprint.core.Reprint;
import com.lanrovia.App;
import com.lanrovia.AppState;
import com.lanrovia.TestMedia;
import com.lanrovia.albumtree.LibraryFragment;
import com.lanrovia.albumtree.NestedAlbumListFragment;
import com.lanrovia.database.GalleryDbHelper;
import com.lanrovia.utils.AppEvent;
import com.lanrovia.utils.AppPrefs;
import com.lanrovia.utils.PhotoSorter;
import com.lanrovia.utils.PureUtils;
import com.seltatra.lanrovia.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;


import static com.lanrovia.AppState.idle;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlbumListActivityTest {

    /**
     * JUnit applies a rule only through a public field; every test below depends on the state this
     * rule sets up.
     */
    @Rule public final AppState appState = new AppState();

    @Test
    public void firstRunScansWithItsNotificationThenShowsACardPerAlbumAndPullToRefreshFindsNewPhotosInItsAlbums() throws Exception {
        TestMedia.image("Camera", "a.jpg", 40, 30);
        TestMedia.image("Camera", "b.png", 40, 30);
        TestMedia.image("Card", "c.jpg", 40, 30);
        // Taken before the start so the shadow can be polled while the scan is blocked.
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The database is held while the screen starts, so that the scan waits with its notification up.
        SQLiteDatabase db = App.getInstance().getMediaLoader().getWritableDatabase();
        db.beginTransaction();
        AlbumListActivity activity = Home.start(Home.launch());
        // A removable card's root, as App finds them at start.
        App.getInstance().addExcludedFolder(new File(TestMedia.dcim(), "Card").getPath());
        // until polls the condition; one notification means the scan has begun and is held by the
        // open transaction.
        AppState.until(() -> shadowOf(notifications).size() == 1);
        assertEquals("Media scan in progress",
                shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));
        // Committing lets the held scan go on; after waitForScan the count must be zero, so the
        // scan removes its notification when it ends.
        db.setTransactionSuccessful();
        db.endTransaction();
        Home.waitForScan();
        assertEquals(0, shadowOf(notifications).size());

        RecyclerView grid = Home.waitForCards(activity, 2);
        assertEquals("Albums", activity.getTitle());
        // Card comes before Camera, and the subtitles below follow the same row order: Card holds
        // c.jpg, Camera holds a.jpg and b.png.
        assertEquals(asList("Card", "Camera"), Home.texts(grid, R.id.album_title));
        assertEquals(asList("1 items", "2 items"), Home.texts(grid, R.id.album_subtitle));
        // Only the Card row shows the card icon, as its path alone was passed to addExcludedFolder
        // above.
        assertEquals(View.VISIBLE, Home.rows(grid).get(0).findViewById(R.id.sd_card_icon).getVisibility());
        assertEquals(View.GONE, Home.rows(grid).get(1).findViewById(R.id.sd_card_icon).getVisibility());
        // Each card shows its cover photo, wide as the photos are, where the placeholder is square.
        AppState.until(() -> {
            for (View row : Home.rows(grid)) {
                Drawable cover = ((ImageView) row.findViewById(R.id.gallery_cover_image)).getDrawable();
                // Every image is 40 by 30, so a loaded cover is wider than tall; a width not above
                // the height means the square placeholder is still there, and the check returns
                // false so until polls again.
                if (cover.getIntrinsicWidth() <= cover.getIntrinsicHeight()) {
                    return false;
                }
            }
            return true;
        });

        // A pull rescans the known albums' folders: a new photo in one of them is found.
        TestMedia.image("Camera", "d.jpg", 40, 30);
        // pull drags, checks the spinner and runs the refresh listener by hand.
        pull(activity.findViewById(R.id.album_list_refresh));
        // Camera had two items, so "3 items" shows only once the refresh has counted d.jpg.
        AppState.until(() -> Home.texts(Home.grid(activity), R.id.album_subtitle).contains("3 items"));
    }

    @Test
    public void withPullToRefreshOffAPullOverTheCardsStartsNoRefresh() throws Exception {
        TestMedia.image("Camera", "a.jpg", 40, 30);
        // Set before the start so the screen reads it when it is created.
        Home.pref(RuntimeEnvironment.getApplication().getString(R.string.pref_disable_pull_down_to_refresh), true);
        AlbumListActivity activity = Home.startScanned(1);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.album_list_refresh);
        // drag, not pull, because pull asserts the spinner shows, the very thing this test expects
        // not to happen.
        drag(refresh);
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void drawerShowsAlbumsLibraryAndTagsAndTheVersion() throws Exception {
        File a = TestMedia.image("Camera", "a.jpg", 40, 30);
        TestMedia.image("Trips", "c.jpg", 40, 30);
        AlbumListActivity activity = Home.startScanned(2);
        // a gets the Beach tag; c in Trips stays without one, which is why "untagged" is listed
        // under Tags below.
        Home.tag(a, "Beach", true);
        assertEquals("Version - 0.999", ((TextView) activity.findViewById(R.id.duo_view_header_text_sub_title)).getText());

        DrawerLayout drawer = activity.findViewById(R.id.drawer);
        Home.drawerItem(activity, R.id.nested_groups_drawer);
        // Choosing an entry closes the drawer as well as switching the screen.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(Home.fragment(activity) instanceof LibraryFragment);
        assertEquals("Library", activity.getTitle());
        // The library lists Favorites, the Camera album, then entries for Albums and Tags, in that
        // order.
        assertEquals(asList("Favorites", "Camera", "Albums", "Tags"), Home.texts(Home.grid(activity), R.id.nested_album_name));

        Home.drawerItem(activity, R.id.tags_drawer);
        assertEquals("Tags", activity.getTitle());
        assertEquals(asList("untagged", "Beach"), Home.texts(Home.grid(activity), R.id.album_title));

        Home.drawerItem(activity, R.id.albums_drawer);
        assertEquals("Albums", activity.getTitle());
        // Back on albums the order is Trips then Camera, as in the sort test before any sort is
        // chosen.
        assertEquals(asList("Trips", "Camera"), Home.texts(Home.grid(activity), R.id.album_title));
    }

    @Test
    public void drawerOpensTimelineFavoritesMapSettingsAndTheHeaderPicker() throws Exception {
        TestMedia.image("Camera", "a.jpg", 40, 30);
        AlbumListActivity activity = Home.startScanned(1);
        ShadowActivity screen = shadowOf(activity);
        Home.drawerItem(activity, R.id.timeline);
        // getNextStartedActivity takes the intent off Robolectric's queue, so each later call
        // reads the one started by the entry chosen just before it.
        Intent next = screen.getNextStartedActivity();
        assertEquals("com.lanrovia.album.AlbumActivity", next.getComponent().getClassName());
        // Timeline and Favorites both open the album screen and differ only by the boolean extra
        // each sets.
        assertTrue(next.getBooleanExtra("Timeline", false));
        Home.drawerItem(activity, R.id.favorites);
        assertTrue(screen.getNextStartedActivity().getBooleanExtra("Favorites", false));
        Home.drawerItem(activity, R.id.map_drawer);
        assertEquals("com.lanrovia.maps.GoogleMapsActivity", screen.getNextStartedActivity().getComponent().getClassName());
        Home.drawerItem(activity, R.id.settings);
        assertEquals("com.lanrovia.settings.SettingsActivity", screen.getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.left_header_image).performClick();
        // idle lets the confirm dialog come up before its title is read.
        idle(100);
        assertEquals("Change the drawer background image?", Home.title());
        Home.press(DialogAction.POSITIVE);
        assertEquals("com.lanrovia.PickImageActivity", screen.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sortAndColumnsReSortTheGridAndChangeItsColumns() throws Exception {
        TestMedia.image("Camera", "a.jpg", 40, 30);
        TestMedia.image("Trips", "c.jpg", 40, 30);
        AlbumListActivity activity = Home.startScanned(2);
        assertEquals(asList("Trips", "Camera"), Home.texts(Home.grid(activity), R.id.album_title));

        Home.menu(activity, R.id.sort_options);
        // The sort dialog is a support AlertDialog with a custom view, so its options are reached
        // by view id.
        AlertDialog dialog = (AlertDialog) Home.dialog();
        // In list mode the size sort, the grouping and the save box are hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.sort_by_size).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.save_sort_settings).getVisibility());
        dialog.findViewById(R.id.sort_by_alpha).performClick();
        dialog.findViewById(R.id.order_ascending).performClick();
        dialog.findViewById(R.id.three_columns).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle gives the re-sort and the new span count time to reach the grid.
        idle(500);

        RecyclerView grid = Home.grid(activity);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Alphabetical ascending turns Trips, Camera into Camera, Trips.
        assertEquals(asList("Camera", "Trips"), Home.texts(grid, R.id.album_title));
        assertEquals(3, AppPrefs.getAlbumListColumns());
        // The chosen order is read back through getAlbumListGroup, and the column count through
        // getAlbumListColumns.
        assertEquals(PhotoSorter.SortOrder.AlphabeticalAsc, AppPrefs.getAlbumListGroup());
    }

    @Test
    public void nestedViewShowsARowOfPhotosPerAlbumThatRefreshesAndGridGoesBack() throws Exception {
        TestMedia.image("Camera", "a.jpg", 40, 30);
        TestMedia.image("Camera", "b.jpg", 40, 30);
        TestMedia.image("Trips", "c.jpg", 40, 30);
        AlbumListActivity activity = Home.startScanned(2);

        Home.menu(activity, R.id.use_nested);
        // Both parts are needed: the fragment is swapped first and its adapter is set later, and
        // photosPerRow would fail on a missing adapter.
        AppState.until(() -> Home.fragment(activity) instanceof NestedAlbumListFragment
                && Home.grid(activity).getAdapter() != null);
        assertEquals("Nested", AppPrefs.getAlbumViewMode());
        assertEquals(asList("Trips", "Camera"), Home.texts(Home.grid(activity), R.id.nested_album_name));
        // Rows follow the names: Trips holds one photo and Camera two.
        assertEquals(asList(1, 2), photosPerRow(activity));
        // Back from the viewer without a result: no enter transition is left waiting.
        activity.onActivityReenter(Activity.RESULT_CANCELED, null);
        // The field is private framework state of Activity, so it is read by reflection.
        assertFalse((Boolean) ReflectionHelpers.getField(
                ReflectionHelpers.getField(activity, "mActivityTransitionState"), "mIsEnterPostponed"));

        // A rescan reaches the nested list too.
        TestMedia.image("Trips", "d.jpg", 40, 30);
        Home.menu(activity, R.id.rescan_directories);
        // d.jpg goes to Trips, so its row grows from one to two while Camera stays at two.
        AppState.until(() -> photosPerRow(activity).equals(asList(2, 2)));

        Home.menu(activity, R.id.use_grid);
        AppState.until(() -> !(Home.fragment(activity) instanceof NestedAlbumListFragment));
        assertEquals("Grid", AppPrefs.getAlbumViewMode());
        // Back in grid mode the cards return in the same Trips, Camera order.
        assertEquals(asList("Trips", "Camera"), Home.texts(Home.waitForCards(activity, 2), R.id.album_title));
    }

    @Test
    public void editTagsShowsComingSoonAddsANewTagAndDeletesAnExistingOne() throws Exception {
        File a = TestMedia.image("Camera", "a.jpg", 40, 30);
        AlbumListActivity activity = Home.startScanned(1);
        // a gets the Beach tag, which is the one the remove list shows and deletes below.
        Home.tag(a, "Beach", false);
        GalleryDbHelper db = App.getInstance().getMediaLoader();

        Home.menu(activity, R.id.edit_tags);
        assertEquals("Select an action to perform", Home.title());
        // Kept so its neutral button can be pressed later, after other dialogs have been opened
        // over it.
        MaterialDialog actions = (MaterialDialog) Home.dialog();
        Home.press(DialogAction.NEGATIVE);
        // The negative action is only a stub that shows this toast.
        assertEquals("Coming soon...", ShadowToast.getTextOfLatestToast());

        Home.press(DialogAction.POSITIVE);
        AlertDialog tags = (AlertDialog) Home.dialog();
        assertEquals("Create tags", ((TextView) tags.findViewById(R.id.title)).getText());
        // The neutral button on the create dialog opens a text entry dialog for a new tag name.
        tags.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(100);
        ((EditText) ((MaterialDialog) Home.dialog()).getCustomView().findViewById(R.id.tag_edit_text)).setText("Snow");
        Home.press(DialogAction.POSITIVE);
        // The new tag is checked in the database, not on screen.
        assertTrue(db.getTags().contains("Snow"));

        actions.getActionButton(DialogAction.NEUTRAL).performClick();
        idle(100);
        AlertDialog remove = (AlertDialog) Home.dialog();
        // This list uses the support-library RecyclerView, not the androidx one imported above,
        // hence the full name; Home.layout runs a layout pass so getChildAt finds its rows.
        android.support.v7.widget.RecyclerView rows = remove.findViewById(R.id.image_options_recycler);
        Home.layout(rows);
        assertEquals("Beach", ((TextView) rows.getChildAt(0).findViewById(R.id.excluded_title)).getText());
        rows.getChildAt(0).findViewById(R.id.exclude_delete).performClick();
        idle(100);
        assertEquals("Delete the tag \"Beach\" from all media?", Home.title());
        Home.press(DialogAction.POSITIVE);
        // The delete runs in the background, so the test waits for the tag to leave the database.
        AppState.until(() -> !db.getTags().contains("Beach"));
        // With its only tag gone the photo falls back to "untagged".
        assertEquals(asList("untagged"), db.getPhotoByPath(a.getPath()).getTags());
        // The open remove list drops the deleted row and keeps one.
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    @Test
    public void showHiddenAlbumsWaitsForAMatchingFinger() throws Exception {
        TestMedia.image("Camera", "a.jpg", 40, 30);
        TestMedia.image(".Secret", "s.jpg", 40, 30);
        AlbumListActivity activity = Home.startScanned(1);
        // Set after the start: the lock is read when the menu item is chosen, not at creation.
        Home.pref(activity.getString(R.string.pref_use_fingerprint), true);
        Reprint.setDevice(true, true);
        // A checkable item lets the test read whether the handler checked it.
        RoboMenuItem item = new RoboMenuItem(R.id.show_hidden);
        item.setCheckable(true);

        // The first attempt fails, so nothing may change: item unchecked and the preference off.
        Reprint.setResult(false);
        activity.onOptionsItemSelected(item);
        idle(100);
        assertEquals("Fingerprint failed!", ShadowToast.getTextOfLatestToast());
        assertFalse(item.isChecked());
        assertFalse(AppPrefs.isShowHiddenAlbums());
        // The fingerprint dialog stays up after a failure and is closed before the second try.
        Home.dialog().dismiss();

        Reprint.setResult(true);
        activity.onOptionsItemSelected(item);
        idle(100);
        assertEquals("Fingerprint verified!", ShadowToast.getTextOfLatestToast());
        assertTrue(item.isChecked());
        // One verified finger turns on both hidden albums and hidden directories.
        assertTrue(AppPrefs.isShowHiddenAlbums() && AppPrefs.isShowHiddenDirectories());
        // The dot-named .Secret album shows as a second card only once hidden items are on.
        assertTrue(Home.texts(Home.waitForCards(activity, 2), R.id.album_title).contains(".Secret"));
    }

    @Test
    public void rescanFindsNewMediaAndCameraOpensTheCameraApp() throws Exception {
        TestMedia.image("Camera", "a.jpg", 40, 30);
        AlbumListActivity activity = Home.startScanned(1);
        TestMedia.image("Camera", "b.jpg", 40, 30);
        Home.menu(activity, R.id.rescan_directories);
        // A single card reading "2 items" means the rescan added b.jpg to the existing Camera
        // album instead of making a new one.
        AppState.until(() -> Home.texts(Home.grid(activity), R.id.album_subtitle).equals(asList("2 items")));

        Home.menu(activity, R.id.open_camera);
        assertEquals("android.media.action.IMAGE_CAPTURE", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void albumCardOpensTheAlbumAndItsInfoPinsHidesAndExcludes() throws Exception {
        TestMedia.image("Camera", "a.jpg", 40, 30);
        TestMedia.image("Trips", "c.jpg", 40, 30);
        AlbumListActivity activity = Home.startScanned(2);
        String trips = new File(TestMedia.dcim(), "Trips").getPath();
        GalleryDbHelper db = App.getInstance().getMediaLoader();

        // Row 0 is Trips, in the default order seen above.
        Home.rows(Home.grid(activity)).get(0).performClick();
        idle(300);
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.lanrovia.album.AlbumActivity", album.getComponent().getClassName());
        assertEquals(trips, album.getStringExtra("album"));

        // Home.info opens the info dialog for the card at the given row.
        View info = Home.info(activity, 0);
        assertEquals("Trips", ((TextView) info.findViewById(R.id.album_title)).getText());
        assertEquals(trips, ((TextView) info.findViewById(R.id.album_path)).getText());
        assertEquals("1", ((TextView) info.findViewById(R.id.media_count)).getText());
        info.findViewById(R.id.album_pin).performClick();
        // Pinning is stored in the background, so the test waits on the database.
        AppState.until(() -> db.getAlbumByPath(trips, false).isPinned());

        // Hiding writes a .nomedia file into the folder, drops the card and closes the info
        // dialog, as the next lines check.
        info.findViewById(R.id.album_hidden).performClick();
        Home.waitForCards(activity, 1);
        assertTrue(new File(trips, ".nomedia").exists());
        assertFalse(Home.dialog().isShowing());

        // With Trips hidden, row 0 is now Camera; excluding it asks for confirmation first.
        Home.info(activity, 0).findViewById(R.id.album_exclude).performClick();
        idle(100);
        Home.press(DialogAction.POSITIVE);
        Home.waitForCards(activity, 0);
        String camera = new File(TestMedia.dcim(), "Camera").getPath();
        assertTrue(db.getExcludedPaths().contains(camera));
        // Later scans leave the folder out.
        Home.menu(activity, R.id.rescan_directories);
        idle(1000);
        assertNull(db.getAlbumByPath(camera, false));
    }

    @Test
    public void pickerIsTitledPickMediaLocksTheDrawerAndReturnsThePickedPhoto() throws Exception {
        TestMedia.image("Camera", "a.jpg", 40, 30);
        // A normal start scans first, so the picker opens on a filled database.
        Home.startScanned(1);
        Home.finish();
        // A GET_CONTENT for images puts the screen in picker mode.
        AlbumListActivity picker = Home.start(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
        RecyclerView grid = Home.waitForCards(picker, 1);
        assertEquals("Pick media", picker.getTitle());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) picker.findViewById(R.id.drawer)).getDrawerLockMode(GravityCompat.START));
        RoboMenu menu = new RoboMenu(picker);
        picker.onCreateOptionsMenu(menu);
        // In picker mode the options menu is left empty and the card info buttons are hidden.
        assertEquals(0, menu.size());
        assertEquals(View.GONE, Home.rows(grid).get(0).findViewById(R.id.album_info).getVisibility());

        Home.rows(grid).get(0).performClick();
        idle(300);
        ShadowActivity.IntentForResult album = shadowOf(picker).getNextStartedActivityForResult();
        // The album is opened for a result under request code 1234.
        assertEquals(1234, album.requestCode);
        // What the album screen sends back for the photo tapped there.
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // receiveResult delivers the result to the picker's onActivityResult.
        shadowOf(picker).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(photo, shadowOf(picker).getResultIntent().getData());
        // The result carries only the read grant flag, so the caller can open the returned uri.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, shadowOf(picker).getResultIntent().getFlags());
        // Returning the photo also ends picker mode in App.
        assertFalse(App.getInstance().isImagePicker());
    }

    @Test
    public void whatsNewShowsOnceAfterAnUpgradeAndNotOnAFirstInstall() throws Exception {
        // On a first install no version code is stored, so the dialog shown is not the what's-new
        // one.
        Home.start(Home.launch());
        assertEquals("Application not valid", Home.title());
        Home.finish();
        // A stored version code makes the next start count as an upgrade.
        Home.pref("current_version_code", 28);
        Home.start(Home.launch());
        assertEquals("New in version: 0.999", Home.title());
        assertEquals(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.whats_new).length,
                ((MaterialDialog) Home.dialog()).getItems().size());
        Home.finish();
        // The third start shows no what's-new again, so it is shown once per upgrade.
        Home.start(Home.launch());
        assertEquals("Application not valid", Home.title());
    }

    @Test
    public void aThemeChangedInSettingsRestartsTheScreenWithTheNewTheme() throws Exception {
        AlbumListActivity activity = Home.start(Home.launch());
        // The new theme is stored first, as settings would store it.
        Home.pref(activity.getString(R.string.pref_theme), activity.getString(R.string.theme_black));
        // What the settings screen posts when it comes back after a theme change.
        EventBus.getDefault().postSticky(new AppEvent.ThemeChanged());
        // The sticky event is only seen when the screen resumes, hence the pause and resume.
        Home.controller(activity).pause().resume();
        idle(100);
        assertEquals("Changing theme…", ShadowToast.getTextOfLatestToast());
        // The restart comes after the toast, so more time passes before finishing is checked.
        idle(300);
        assertTrue(activity.isFinishing());
        Intent again = shadowOf(activity).getNextStartedActivity();
        // The screen restarts with its own intent, keeping any launch extras.
        assertEquals(activity.getIntent(), again);
        AlbumListActivity restarted = Home.start(again);
        // The restarted screen takes the accent of the black theme.
        assertEquals(activity.getColor(R.color.black_accent), PureUtils.getAccentColor(restarted));
    }

    @Test
    public void grantingTheStoragePermissionHidesTheEmptyViewAndShowsTheAlbumsSoonAfter() throws Exception {
        TestMedia.image("Camera", "a.jpg", 40, 30);
        // Built through Home.build instead of started, so the test can act as the permission flow.
        AlbumListActivity activity = Home.build(Home.launch());
        // Without the permission the start shows the empty view and asks for it.
        activity.onUpdateEmptyView(0);
        View empty = activity.findViewById(R.id.empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // The grant is fed in directly under request code 1234 with a granted result.
        activity.onRequestPermissionsResult(1234, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, empty.getVisibility());
        idle(200);
        // 200 ms after the grant no fragment is attached yet; the albums come only once the scan
        // ends.
        assertNull(Home.fragment(activity));
        Home.waitForScan();
        Home.waitForCards(activity, 1);
    }

    @Test
    public void backInThePickerOnlyEndsPickingWhileBackOnHomeResetsTheApp() throws Exception {
        TestMedia.image("Camera", "a.jpg", 40, 30);
        AlbumListActivity home = Home.startScanned(1);
        // A second screen started with ACTION_PICK while home is still open sets picker mode in
        // App.
        AlbumListActivity picker = Home.start(new Intent(Intent.ACTION_PICK));
        assertTrue(App.getInstance().isImagePicker());
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertFalse(App.getInstance().isImagePicker());
        // Leaving the picker keeps App's loaded albums for the home screen.
        assertEquals(1, App.getInstance().getAlbums().size());
        home.onBackPressed();
        assertTrue(home.isFinishing());
        // Back on the home screen finishes it and empties App's album list.
        assertEquals(0, App.getInstance().getAlbums().size());
    }

    @Test
    public void showHiddenWithoutTheFingerprintLockShowsAndHidesAtOnce() throws Exception {
        TestMedia.image("Camera", "a.jpg", 40, 30);
        TestMedia.image("Quiet", "q.jpg", 40, 30);
        // A .nomedia file hides Quiet, so the scan starts with one card.
        new File(TestMedia.dcim(), "Quiet/.nomedia").createNewFile();
        AlbumListActivity activity = Home.startScanned(1);
        RoboMenuItem item = new RoboMenuItem(R.id.show_hidden);
        item.setCheckable(true);
        // With no fingerprint preference set, the toggle acts at once without a dialog.
        activity.onOptionsItemSelected(item);
        assertTrue(item.isChecked());
        Home.waitForCards(activity, 2);
        activity.onOptionsItemSelected(item);
        assertFalse(item.isChecked());
        // Turning it off clears both hidden preferences together.
        assertFalse(AppPrefs.isShowHiddenAlbums() || AppPrefs.isShowHiddenDirectories());
        Home.waitForCards(activity, 1);
    }

    /**
     * Reads each nested row's inner list and returns its item count, in row order; every row's
     * inner list must already have an adapter.
     */
    static java.util.List<Integer> photosPerRow(AlbumListActivity activity) {
        java.util.List<Integer> counts = new java.util.ArrayList<>();
        for (View row : Home.rows(Home.grid(activity))) {
            RecyclerView photos = row.findViewById(R.id.nested_album_recycler);
            counts.add(photos.getAdapter().getItemCount());
        }
        return counts;
    }

    /** The user's pull: the spinner shows, and at the end of its move the listener runs. */
    static void pull(SwipeRefreshLayout view) throws Exception {
        drag(view);
        // A showing spinner means the drag went far enough to start a refresh.
        assertTrue(view.isRefreshing());
        // The spinner's move is a view animation, which Robolectric does not run.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is private in SwipeRefreshLayout, so it is opened by reflection.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view)).onRefresh();
    }

    /**
     * Acts out a finger pull down the view: down at y 10, fourteen moves at y 20, 50 and so on up
     * to 410, then up at 410.
     */
    static void drag(SwipeRefreshLayout view) {
        // Event times are offsets from now, one millisecond for each pixel of y, so the moves read
        // as a steady drag.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 20; y <= 410; y += 30) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        // The up event ends the gesture 400 pixels below the down point, the point where a refresh
        // starts or not.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 50, 410, 0));
    }
}
