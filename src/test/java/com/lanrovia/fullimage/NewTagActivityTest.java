/*
 * Tests NewTagActivity, which shows an album's photos one at a time with the current photo's tags
 * as chips, and edits tags through AlertDialog-based tag dialogs. Before each test, a 40x30 JPEG
 * and a 30x40 PNG are placed in one folder and scanned, and the help tour is marked as seen. The
 * static helpers open the editor on App's selected album, drive the tag dialogs, read tags back
 * from the media loader or from the files' XMP, and stand in a removable card whose writes go
 * through the Tree document provider.
 */
package com.lanrovia.fullimage;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.xmp.XmpDirectory;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.lanrovia.App;
import com.lanrovia.AppState;
import com.lanrovia.TestMedia;
import com.lanrovia.TestMediaStore;
import com.lanrovia.utils.AppPrefs;
import com.lanrovia.utils.ExifReader;
import com.lanrovia.utils.MediaScanner;
import com.seltatra.lanrovia.R;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import seltatra.com.lanrovia.model.Photo;
import seltatra.com.lanrovia.model.PhotoAlbum;

import static com.lanrovia.AppState.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewTagActivityTest {

    @Rule public final AppState appState = new AppState();

    /**
     * Which of the two the editor shows first depends on the album's order, so tests choose
     * between them with current().
     */
    private File first, second;

    @Before
    public void placeMedia() throws Exception {
        first = TestMedia.image("Trip", "a.jpg", 40, 30);
        second = TestMedia.image("Trip", "b.png", 30, 40);
        // Scanning the folder loads both files into the media loader, so tag and stored can find
        // them by path.
        MediaScanner.scanFileOrDirectory(first.getParentFile(), null, null, false);
        // The tour has its own test.
        AppPrefs.setFlag("show_tag_help", true);
    }

    /** Opens the editor as AlbumActivity's edit_tags menu does, on the album as App loads it. */
    public static NewTagActivity open(String albumPath) {
        // reloadAlbums rebuilds App's albums from the loader, so tags set through tag() are
        // visible, and the album whose path matches is selected. If none matches, setSelectedAlbum
        // is never called.
        App.getInstance().reloadAlbums();
        for (PhotoAlbum album : App.getInstance().getAlbums()) {
            if (album.getPath().equals(albumPath)) App.getInstance().setSelectedAlbum(album);
        }
        NewTagActivity activity = Robolectric.buildActivity(NewTagActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewTagActivity.class)).setup().get();
        idle(50);
        return activity;
    }

    /**
     * Reads the text at viewId from every child row currently laid out. Rows that are not attached
     * as children are not included.
     */
    public static List<String> texts(RecyclerView list, int viewId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(viewId)).getText().toString());
        }
        return texts;
    }

    static List<String> chips(Activity activity) {
        return texts((RecyclerView) activity.findViewById(R.id.existing_tags_list), R.id.tag_button);
    }

    /**
     * Callers use this only while a support AlertDialog is the latest dialog shown.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The photo the editor shows first: the selected album's first photo.
     */
    static File current() {
        return new File(App.getInstance().getSelectedAlbum().getPhotos().get(0).getPath());
    }

    /**
     * The list is sorted so comparisons don't depend on stored order. A photo with no tags reads
     * back as "untagged" in the tests below.
     */
    public static List<String> stored(File file) {
        List<String> tags = App.getInstance().getMediaLoader().getPhotoByPath(file.getPath()).getTags();
        Collections.sort(tags);
        return tags;
    }

    /**
     * Adds and persists a tag straight through the loader, so the state is in place before the
     * editor opens.
     */
    static void tag(File file, String tag) {
        Photo photo = App.getInstance().getMediaLoader().getPhotoByPath(file.getPath());
        photo.addTag(tag);
        App.getInstance().getMediaLoader().updateTags(photo);
    }

    public static void writeTagsToFiles(boolean on) {
        // Turns on the preference under which tag and favourite edits are also written into the
        // media files, as the XMP tests check.
        AppPrefs.setFlag(RuntimeEnvironment.getApplication().getString(R.string.pref_add_tags_media), on);
    }

    /** The phone's storage, where the media are, taken for a removable card. */
    static String mountCard() {
        // The folder passed to addExcludedFolder is also the root returned, which Tree.grant then
        // builds its tree URI on.
        App.getInstance().addExcludedFolder(TestMedia.dcim().getParent());
        return TestMedia.dcim().getParent();
    }

    /** In the open TagDialog: makes a tag with "Create new tag", then applies the checked tags. */
    public static void createTagAndApply(String name) throws Exception {
        // Neutral opens the create form, and its positive button adds the name. The outer dialog's
        // positive then applies every checked tag, and settle runs before callers assert.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(10);
        MaterialDialog create = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) create.getCustomView().findViewById(R.id.tag_edit_text)).setText(name);
        create.getActionButton(DialogAction.POSITIVE).performClick();
        idle(10);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppState.settle();
    }

    /** In the open TagDialog: checks the first tag listed and applies. */
    static void checkFirstAndApply() throws Exception {
        ((CheckBox) ((RecyclerView) dialog().findViewById(R.id.image_options_recycler)).getChildAt(0)).performClick();
        // The cast above treats the first row view itself as the CheckBox.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppState.settle();
    }

    /** The tags metadata-extractor reads from the file's XMP, sorted, then its favourite value. */
    public static List<String> xmp(File file) throws Exception {
        XmpDirectory xmp = ImageMetadataReader.readMetadata(file).getFirstDirectoryOfType(XmpDirectory.class);
        List<String> values = new ArrayList<>();
        // dc:subject is an XMP array whose items are numbered from 1, and the loop stops at the
        // first missing index. The favourite is appended after sorting, so it always comes last,
        // and it reads "favorite=null" when absent.
        for (int i = 1; xmp.getXmpProperties().containsKey("dc:subject[" + i + "]"); i++) {
            values.add(xmp.getXmpProperties().get("dc:subject[" + i + "]"));
        }
        Collections.sort(values);
        values.add("favorite=" + xmp.getXmpProperties().get("pure:favorite"));
        return values;
    }

    @Test
    public void showsThePhotosOneAtATimeWithTheCurrentPhotosTagsAsChips() {
        tag(first, "sea");
        tag(first, "Dunes");
        tag(second, "sky");
        NewTagActivity activity = open(first.getParent());
        // Which file comes first depends on the album's order, so both expected chip lists are
        // chosen from current().
        List<String> firstChips = current().equals(first) ? Arrays.asList("Dunes", "sea") : Arrays.asList("sky");
        List<String> secondChips = current().equals(first) ? Arrays.asList("sky") : Arrays.asList("Dunes", "sea");
        DiscreteScrollView picker = activity.findViewById(R.id.item_picker);
        assertEquals(2, picker.getAdapter().getItemCount());
        // There is a single child as wide as the picker, so only the current photo is laid out.
        assertEquals(1, picker.getChildCount());
        assertEquals(picker.getWidth(), picker.getChildAt(0).getWidth());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pagerPageIndicator).getVisibility());
        assertEquals(firstChips, chips(activity));
        // A swipe to the left brings the next photo and its tags.
        picker.fling(3000, 0);
        idle(1000);
        assertEquals(1, picker.getChildAdapterPosition(picker.getChildAt(0)));
        assertEquals(secondChips, chips(activity));
    }

    @Test
    public void addsATagToTheCurrentPhotoOnlyAndTellsTheAlbum() throws Exception {
        NewTagActivity activity = open(first.getParent());
        File current = current(), other = current.equals(first) ? second : first;
        activity.findViewById(R.id.add_tag_single).performClick();
        idle(10);
        createTagAndApply("Beach");
        assertEquals(Arrays.asList("Beach"), chips(activity));
        assertEquals(Arrays.asList("Beach"), stored(current));
        // The other photo still reads back as untagged, so the single-photo add touched only the
        // current file.
        assertEquals(Arrays.asList("untagged"), stored(other));
        // Finishing after an edit records RESULT_OK, and reopening the editor shows the tag was
        // persisted.
        activity.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Arrays.asList("Beach"), chips(open(first.getParent())));
    }

    @Test
    public void addsAChosenTagToEveryPhotoFromTheMenu() throws Exception {
        tag(first, "sea");
        App.getInstance().getMediaLoader().addTag("Family");
        NewTagActivity activity = open(first.getParent());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.add_new_tag));
        idle(10);
        // sea, already on the first photo, is not among the rows; only Family is offered.
        assertEquals(Arrays.asList("Family"), texts((RecyclerView) dialog().findViewById(R.id.image_options_recycler), R.id.tag_text));
        checkFirstAndApply();
        // first keeps sea and gains Family, while second gets only Family.
        assertEquals(Arrays.asList("Family", "sea"), stored(first));
        assertEquals(Arrays.asList("Family"), stored(second));
        activity.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void deletesChosenTagsFromEveryPhoto() throws Exception {
        tag(first, "sea");
        tag(first, "Dunes");
        tag(second, "sky");
        tag(second, "sea");
        NewTagActivity activity = open(first.getParent());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.delete_tag));
        idle(10);
        AlertDialog dialog = dialog();
        RecyclerView list = dialog.findViewById(R.id.image_options_recycler);
        // Every tag used in the album is listed, sorted, and sea, which is on both photos, is row
        // 1.
        assertEquals(Arrays.asList("Dunes", "sea", "sky"), texts(list, R.id.excluded_title));
        // a second tap while the row animates out removes nothing more
        View delete = list.getChildAt(1).findViewById(R.id.exclude_delete);
        delete.performClick();
        delete.performClick();
        idle(10);
        assertEquals(Arrays.asList("Dunes", "sky"), texts(list, R.id.excluded_title));
        // The deletion reaches the loader only once the dialog's negative button is pressed and
        // settle has run. Both photos then lose sea.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppState.settle();
        assertEquals(Arrays.asList("Dunes"), stored(first));
        assertEquals(Arrays.asList("sky"), stored(second));
        // The chips refresh to whatever the current photo now stores.
        assertEquals(stored(current()), chips(activity));
        activity.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void marksTheCurrentPhotoFavouriteAndShowsItsInfo() throws Exception {
        NewTagActivity activity = open(first.getParent());
        View favourite = activity.findViewById(R.id.add_favorite);
        // The button activates at once, and the stored flag is checked after settle.
        favourite.performClick();
        assertTrue(favourite.isActivated());
        AppState.settle();
        assertTrue(App.getInstance().getMediaLoader().getPhotoByPath(current().getPath()).isFavorite());
        activity.findViewById(R.id.tag_image_info).performClick();
        idle(10);
        assertEquals("Media Information", ((TextView) dialog().findViewById(R.id.title)).getText().toString());
        List<String> rows = texts((RecyclerView) dialog().findViewById(R.id.image_options_recycler), R.id.exif_info);
        // The info rows must include the current file's name and Yes for the favourite just set.
        assertTrue(rows.containsAll(Arrays.asList(current().getName(), "Yes")));
    }

    /** The tour's overlay on the window, or null. */
    static TapTargetView tour(Activity activity) {
        // Only the decor view's last child is checked for the overlay.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View last = decor.getChildAt(decor.getChildCount() - 1);
        return last instanceof TapTargetView ? (TapTargetView) last : null;
    }

    /** Taps the centre of the view the tour points at, as the user does to go on. */
    static void tapTarget(Activity activity, int viewId) {
        TapTargetView overlay = tour(activity);
        View target = activity.findViewById(viewId);
        int[] at = new int[2], origin = new int[2];
        target.getLocationOnScreen(at);
        overlay.getLocationOnScreen(origin);
        // Turns the target's centre from screen coordinates into the overlay's own coordinates.
        // For example, a 40x40 target at (100, 500) with the overlay at (0, 24) gives x 120 and y
        // 496.
        float x = at[0] - origin[0] + target.getWidth() / 2f, y = at[1] - origin[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // idle(1000) lets the tour move on to its next target.
        idle(1000);
    }

    @Test
    public void helpTourShowsOnceThenFromTheMenu() {
        // false means the tour has not been seen, so opening the editor starts it. Three target
        // taps walk through it and set the flag to true, and after that a fresh open shows nothing
        // until help_tag is chosen.
        AppPrefs.setFlag("show_tag_help", false);
        NewTagActivity activity = open(first.getParent());
        idle(1000);
        assertNotNull(tour(activity));
        tapTarget(activity, R.id.add_tag_single);
        tapTarget(activity, R.id.add_new_tag);
        tapTarget(activity, R.id.delete_tag);
        assertNull(tour(activity));
        assertTrue(AppPrefs.getFlag("show_tag_help"));
        activity.finish();
        activity = open(first.getParent());
        idle(1000);
        assertNull(tour(activity));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.help_tag));
        idle(1000);
        assertNotNull(tour(activity));
    }

    @Test
    public void writesTheTagsAndTheFavouriteIntoTheFilesAsXmp() throws Exception {
        writeTagsToFiles(true);
        // An EXIF date is written first, so the later check shows that tagging keeps the existing
        // EXIF.
        TestMedia.exif(first, "2019:05:04 10:11:12", null, null);
        tag(first, "sea");
        NewTagActivity activity = open(first.getParent());
        // The favourite goes on the current photo only, so each file's expected favorite value
        // depends on which one is current.
        activity.findViewById(R.id.add_favorite).performClick();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.add_new_tag));
        idle(10);
        createTagAndApply("Beach");
        assertEquals(Arrays.asList("Beach"), stored(second));
        // metadata-extractor reads XMP from a JPEG's APP1 segment and from a PNG's iTXt chunk only.
        assertEquals(Arrays.asList("Beach", "sea", "favorite=" + (current().equals(first) ? 1 : 0)), xmp(first));
        assertEquals(Arrays.asList("Beach", "favorite=" + (current().equals(second) ? 1 : 0)), xmp(second));
        // The images and the EXIF stay intact, and the scan reads the tags back from the files.
        assertEquals("2019:05:04 10:11:12", ImageMetadataReader.readMetadata(first)
                .getFirstDirectoryOfType(ExifSubIFDDirectory.class).getString(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL));
        // The JPEG is 40 wide and the PNG 40 tall, so the pixel data survived the rewrite.
        assertEquals(40, ImageIO.read(first).getWidth());
        assertEquals(40, ImageIO.read(second).getHeight());
        Photo read = new Photo();
        read.setPath(second.getPath());
        // ExifReader fills a fresh Photo from the PNG file alone, not from the loader.
        ExifReader.readMetadata(read);
        assertEquals(Arrays.asList("Beach"), read.getTags());
    }

    /**
     * A removable storage's document tree as the system's picker grants it; its documents are the
     * files, which it opens for writing and deletes. (Robolectric's resolver can't query a
     * DocumentsProvider, so this reads the DocumentsContract URIs itself.)
     */
    public static class Tree extends TestMediaStore {
        /**
         * Document IDs of every file opened through the provider, in order. The list is static so
         * the test can read it, and the test clears it before use.
         */
        static final List<String> written = new ArrayList<>();

        /**
         * Registers this provider under the test.tree authority and returns a tree URI whose
         * document ID is the root path.
         */
        public static Uri grant(String root) {
            Robolectric.setupContentProvider(Tree.class, "test.tree");
            return DocumentsContract.buildTreeDocumentUri("test.tree", root);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            File document = new File(DocumentsContract.getDocumentId(uri));
            File[] files = uri.getPath().endsWith("/children") ? document.listFiles() : new File[]{document};
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File f : files) {
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, f.getPath()).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                        .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "image/*")
                        .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE).add(Document.COLUMN_SIZE, f.length());
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every open is recorded, whatever its mode, before the real file is opened with the
            // parsed mode.
            written.add(DocumentsContract.getDocumentId(uri));
            return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        /** DocumentFile.delete asks through DocumentsContract.deleteDocument. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Only deletion is handled, and every call returns null.
            if ("android:deleteDocument".equals(method)) {
                new File(DocumentsContract.getDocumentId((Uri) extras.getParcelable(DocumentsContract.EXTRA_URI))).delete();
            }
            return null;
        }
    }

    static void assertAsksForTheTree(Activity activity) {
        // The storage-access request is recognised by its title string.
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.need_sd_to_proceed), ask.getTitleView().getText().toString());
    }

    @Test
    public void filesOnRemovableStorageAreWrittenThroughTheGrantedTree() throws Exception {
        writeTagsToFiles(true);
        String root = mountCard();
        Tree.written.clear();
        NewTagActivity activity = open(first.getParent());
        activity.findViewById(R.id.add_tag_single).performClick();
        idle(10);
        // The first edit on the card asks for the tree before any tag dialog opens.
        assertAsksForTheTree(activity);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle(10);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // Answers the picker with RESULT_OK and a tree URI rooted at the card, as the system
        // picker would.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Tree.grant(root)));
        assertEquals(activity.getString(R.string.got_permission_message), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.add_tag_single).performClick();
        idle(10);
        createTagAndApply("Beach");
        // Exactly one file was opened through the tree, the current photo, and its XMP holds the
        // new tag with favourite 0.
        assertEquals(Arrays.asList(current().getPath()), Tree.written);
        assertEquals(Arrays.asList("Beach"), chips(activity));
        assertEquals(Arrays.asList("Beach", "favorite=0"), xmp(current()));
    }

    @Test
    public void withoutATreeGrantEditsForRemovableStorageAskForItFirst() throws Exception {
        writeTagsToFiles(true);
        mountCard();
        tag(first, "sea");
        NewTagActivity activity = open(first.getParent());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.add_new_tag));
        idle(10);
        assertAsksForTheTree(activity);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.delete_tag));
        idle(10);
        assertAsksForTheTree(activity);
        // Both menu actions asked for the tree instead of opening their dialogs, and the stored
        // tags are unchanged.
        assertEquals(Arrays.asList("sea"), stored(first));
    }

    @Test
    public void aCancelledSinglePhotoEditLeavesTheMenuAddingToEveryPhoto() throws Exception {
        tag(first, "sea");
        tag(second, "sea");
        App.getInstance().getMediaLoader().addTag("Family");
        NewTagActivity activity = open(first.getParent());
        activity.findViewById(R.id.add_tag_single).performClick();
        idle(10);
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After the single-photo dialog is cancelled, the menu's add must still reach both photos.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.add_new_tag));
        idle(10);
        checkFirstAndApply();
        assertEquals(Arrays.asList("Family", "sea"), stored(first));
        assertEquals(Arrays.asList("Family", "sea"), stored(second));
    }
}
