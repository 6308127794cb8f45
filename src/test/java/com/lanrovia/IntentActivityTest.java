/*
 * Sends ACTION_EDIT intents to IntentActivity and checks what it starts. A file URI opens the
 * editor on that image, and a content URI starts an activity given the URI as the image extra.
 * Anything else starts nothing.
 */
package com.lanrovia;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.seltatra.lanrovia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import seltatra.com.lanrovia.imageeditor.EditImageActivity;
import seltatra.com.lanrovia.imageeditor.photoeditor.PhotoEditorView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntentActivityTest {

    @Rule public final AppState appState = new AppState();

    /** Starts IntentActivity on an edit request, as another app's explicit intent does. */
    private static IntentActivity deliver(Intent edit) {
        // setClass keeps the action, data and type while making the intent explicit.
        return Robolectric.buildActivity(IntentActivity.class, edit.setClass(RuntimeEnvironment.getApplication(), IntentActivity.class)).setup().get();
    }

    @Test
    public void anEditRequestFromAnotherAppOpensTheEditorOnThatImage() throws Exception {
        File image = TestMedia.image("Camera", "party.jpg", 400, 300);
        Intent edit = new Intent(Intent.ACTION_EDIT).setDataAndType(Uri.fromFile(image), "image/jpeg");
        // Android finds the editor through the manifest's filter.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(edit, 0);
        assertEquals(IntentActivity.class.getName(), target.activityInfo.name);
        IntentActivity activity = deliver(edit);
        // IntentActivity finishes within the same setup, after starting the editor.
        assertTrue(activity.isFinishing());

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditImageActivity.class.getName(), started.getComponent().getClassName());
        // The editor runs on the very intent IntentActivity sent, so the extras it passed are
        // tested too.
        EditImageActivity editor = Robolectric.buildActivity(EditImageActivity.class, started).setup().get();
        assertFalse(editor.isFinishing());
        PhotoEditorView canvas = editor.findViewById(R.id.photo_editor_view);
        Bitmap shown = ((BitmapDrawable) canvas.getSource().getDrawable()).getBitmap();
        // 400x300 matches the file: the source layer shows the image at full size, not scaled
        // down.
        assertEquals(400, shown.getWidth());
        assertEquals(300, shown.getHeight());
    }

    @Test
    public void anEditRequestWithoutAFileOrContentUriJustCloses() {
        // Three requests with no usable location: no data, an https URI, and a relative URI with
        // no scheme.
        Intent[] requests = {
                new Intent(Intent.ACTION_EDIT).setType("image/jpeg"),
                new Intent(Intent.ACTION_EDIT).setDataAndType(Uri.parse("https://example.com/a.jpg"), "image/jpeg"),
                new Intent(Intent.ACTION_EDIT).setDataAndType(Uri.parse("a.jpg"), "image/jpeg")};
        for (Intent request : requests) {
            IntentActivity activity = deliver(request);
            assertTrue(request.toString(), activity.isFinishing());
            // Each one finishes without starting any activity.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }

        Uri shared = Uri.parse("content://com.example.files/images/7");
        IntentActivity activity = deliver(new Intent(Intent.ACTION_EDIT).setDataAndType(shared, "image/png"));
        assertTrue(activity.isFinishing());
        // A content URI is not opened here; it is passed on as a string in the image extra.
        assertEquals(shared.toString(), shadowOf(activity).getNextStartedActivity().getStringExtra("image"));
    }
}
