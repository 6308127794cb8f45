/*
 * Drives the image editor end to end, as a user would reach it from the full-image viewer. The
 * tests drag a finger over its brush view with synthetic touch events, save, and decode the
 * written copy to check its size, its pixel colours and its new library entry. Other cases cover
 * the viewer refusing videos, an EXIF-turned image saved upright under a free numbered name, and
 * unreadable or missing files closing the editor with an error toast. A last case covers a content
 * URI with no file path, which is saved into a capture folder. stroke, startEditor, decode and
 * edit are the shared helpers.
 */
package seltatra.com.lanrovia.imageeditor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.media.ExifInterface;
import android.view.MotionEvent;
import android.view.View;

import com.lanrovia.App;
import com.lanrovia.AppState;
import com.lanrovia.TestMedia;
import com.lanrovia.fullimage.FullImageDisplayActivity;
import com.seltatra.lanrovia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

import seltatra.com.lanrovia.imageeditor.photoeditor.PhotoEditorView;
import seltatra.com.lanrovia.services.MediaScanTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Native graphics, so the strokes are really painted into the saved pixels.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditImageActivityTest {

    @Rule public final AppState appState = new AppState();

    /** Drags a finger across the view from (x1, y) to (x2, y). */
    static void stroke(View view, float x1, float x2, float y) {
        // All events share the down time t, and each move steps a tenth of the way. For example,
        // x1 = 240 and x2 = 360 give 252, 264 … 360. The up comes at t + 11, so event times rise
        // strictly.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, x2, y, 0));
    }

    static EditImageActivity startEditor(Intent intent) {
        // Fails the test if the intent targets some other screen, before the editor is built from
        // it.
        assertEquals(EditImageActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(EditImageActivity.class, intent).setup().get();
    }

    /** The image in file (BitmapFactory.decodeFile closes the file through a field the JDK hides). */
    static Bitmap decode(File file) throws IOException {
        // decodeStream gives null for bytes that are not an image, so a caller's width check then
        // throws.
        try (FileInputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void editFromTheViewerDrawAndSaveANewImageInTheAlbum() throws Exception {
        // A 400 x 300 image, red on the left half and blue on the right, as the pixel checks below
        // assume.
        File original = TestMedia.image("Trip", "sea.jpg", 400, 300);
        MediaScanTask.runMediaScan(false);
        Intent view = new Intent(RuntimeEnvironment.getApplication(), FullImageDisplayActivity.class)
                .putExtra("album", original.getParent()).putExtra("position", 0);
        Activity viewer = Robolectric.buildActivity(FullImageDisplayActivity.class, view).setup().get();

        viewer.findViewById(R.id.edit_button).performClick();
        // The intent the edit button asked to start is taken from the viewer and built into the
        // editor.
        EditImageActivity editor = startEditor(shadowOf(viewer).getNextStartedActivity());
        PhotoEditorView canvas = editor.findViewById(R.id.photo_editor_view);
        View brush = canvas.getBrushDrawingView();
        // A stroke across the middle of the blue right half of the shown image.
        stroke(brush, brush.getWidth() * 0.6f, brush.getWidth() * 0.9f, brush.getHeight() / 2f);
        editor.findViewById(R.id.save_button).performClick();
        // Idling the main looper runs the work the save posted, so the toast, file and library
        // checks see its results.
        shadowOf(Looper.getMainLooper()).idle();

        // The copy keeps the original's name with _edited before the extension, in the same
        // folder.
        File saved = new File(original.getParent(), "sea_edited.jpg");
        assertEquals("Saved as sea_edited.jpg", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
        Bitmap image = decode(saved);
        assertEquals(400, image.getWidth());
        assertEquals(300, image.getHeight());
        // The stroke spans 0.6 to 0.9 of the shown width at half the height. Pixel (300, 150),
        // three quarters across and half down, therefore lies on it and must be red. Pixel (300,
        // 100), 50 pixels higher, stays in the untouched blue half.
        int onStroke = image.getPixel(300, 150);
        int offStroke = image.getPixel(300, 100);
        assertTrue(Color.red(onStroke) > 200 && Color.blue(onStroke) < 60);
        assertTrue(Color.blue(offStroke) > 200 && Color.red(offStroke) < 60);
        // The copy joins the library and the album, which then holds 2 photos, while the original
        // stays on disk.
        assertNotNull(App.getInstance().getMediaLoader().getPhotoByPath(saved.getPath()));
        assertEquals(2, App.getInstance().getMediaLoader().getAlbumByPath(original.getParent(), true).getPhotos().size());
        assertTrue(original.exists());
    }

    @Test
    public void theViewerOffersEditingForImagesOnly() throws Exception {
        // Only this video is scanned, so position 0 in the viewer is the video.
        File video = TestMedia.video("Clips", "run.mp4");
        MediaScanTask.runMediaScan(false);
        Intent view = new Intent(RuntimeEnvironment.getApplication(), FullImageDisplayActivity.class)
                .putExtra("album", video.getParent()).putExtra("position", 0);
        Activity viewer = Robolectric.buildActivity(FullImageDisplayActivity.class, view).setup().get();
        viewer.findViewById(R.id.edit_button).performClick();
        assertEquals("Editing available only for images", ShadowToast.getTextOfLatestToast());
        // Besides the toast, no editor was started.
        assertNull(shadowOf(viewer).getNextStartedActivity());
    }

    static Intent edit(String image) {
        return new Intent(RuntimeEnvironment.getApplication(), EditImageActivity.class).putExtra("image", image);
    }

    @Test
    public void aTurnedImageIsEditedUprightAndTheNextCopyTakesAFreeName() throws Exception {
        // Stored 400 x 300 (red left, blue right), to be shown turned a quarter clockwise: red on
        // top, blue below, taller than the canvas, so it is fitted with bars at the sides.
        File original = TestMedia.image("Trip", "tall.jpg", 400, 300);
        // Only the EXIF tag changes; the stored pixels stay 400 x 300.
        ExifInterface exif = new ExifInterface(original.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        EditImageActivity editor = startEditor(edit(original.getPath()));
        View brush = ((PhotoEditorView) editor.findViewById(R.id.photo_editor_view)).getBrushDrawingView();
        float middle = brush.getWidth() / 2f;
        // A 40-pixel stroke across the canvas middle at three quarters of its height lands in the
        // lower, blue half of the upright image.
        stroke(brush, middle - 20, middle + 20, brush.getHeight() * 0.75f);
        editor.findViewById(R.id.save_button).performClick();
        Bitmap saved = decode(new File(original.getParent(), "tall_edited.jpg"));
        // Width and height swap to 300 x 400, so the tag's turn was applied to the saved pixels.
        assertEquals(300, saved.getWidth());
        assertEquals(400, saved.getHeight());
        // (150, 100) is in the red top half. (150, 300), three quarters down, is on the red
        // stroke. (150, 350), below the stroke, is still blue.
        assertTrue(Color.red(saved.getPixel(150, 100)) > 200);
        assertTrue(Color.red(saved.getPixel(150, 300)) > 200 && Color.blue(saved.getPixel(150, 300)) < 60);
        assertTrue(Color.blue(saved.getPixel(150, 350)) > 200 && Color.red(saved.getPixel(150, 350)) < 60);

        // A second save from the same original finds tall_edited.jpg taken, writes
        // tall_edited_2.jpg instead, and leaves the first copy in place.
        startEditor(edit(original.getPath())).findViewById(R.id.save_button).performClick();
        assertEquals("Saved as tall_edited_2.jpg", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(original.getParent(), "tall_edited.jpg").exists());
    }

    @Test
    public void anImageThatCantBeReadClosesTheEditor() throws Exception {
        // Two failing inputs go through the editor: a file of text bytes and a path that does not
        // exist.
        File notImage = new File(TestMedia.dcim(), "note.jpg");
        notImage.getParentFile().mkdirs();
        Files.write(notImage.toPath(), "not an image".getBytes());
        for (String image : new String[]{notImage.getPath(), new File(TestMedia.dcim(), "gone.jpg").getPath()}) {
            EditImageActivity editor = startEditor(edit(image));
            // The image path is the assertion message, so a failure names its case.
            assertTrue(image, editor.isFinishing());
            assertEquals("Something went wrong!", ShadowToast.getTextOfLatestToast());
            // Clearing toasts keeps the first case's toast from satisfying the second case's
            // check.
            ShadowToast.reset();
        }
        // DCIM still holds only note.jpg, so neither failed open wrote a copy.
        assertEquals(1, TestMedia.dcim().list().length);
    }

    @Test
    public void aContentUriWithoutAFilePathIsSavedIntoTheCaptureFolder() throws Exception {
        // The image lies under Other, but the editor gets only a content URI, so it has no folder
        // to save beside.
        final File shared = TestMedia.image("Other", "shared.png", 40, 30);
        Uri uri = Uri.parse("content://com.example.files/shared");
        // Each open of the URI through the content resolver gets a fresh stream on the file. The
        // IOException is rethrown unchecked because the supplier can't throw it.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(shared);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        EditImageActivity editor = startEditor(edit(uri.toString()));
        editor.findViewById(R.id.save_button).performClick();
        assertTrue(editor.isFinishing());
        // With no file path known, the copy goes to the LanroVia folder on external storage, which
        // then holds exactly this one file.
        File[] captures = new File(Environment.getExternalStorageDirectory(), "LanroVia").listFiles();
        assertEquals(1, captures.length);
        assertEquals(40, decode(captures[0]).getWidth());
        assertNotNull(App.getInstance().getMediaLoader().getPhotoByPath(captures[0].getPath()));
    }
}
