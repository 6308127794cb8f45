/*
 * Drives the drawer header image change end to end. AlbumListActivity's confirm dialog starts
 * PickImageActivity, which starts a picker for a result as soon as it is created and sends the
 * chosen URI to CropImageActivity. On a crop result it stores a URI under pref_drawer_background.
 * Results are fed back by hand with receiveResult, and every failure path must finish the screen
 * and leave the preference and the bus as they were.
 */
package com.lanrovia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanrovia.albumlist.AlbumListActivity;
import com.lanrovia.utils.AppEvent;
import com.seltatra.lanrovia.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickImageActivityTest {

    @Rule public final AppState appState = new AppState();

    private Intent picker;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** PickImageActivity started as the header dialog starts it; keeps the picker intent it sent. */
    private PickImageActivity startPick() {
        // setup runs the activity from create to resume, and during that it starts the picker.
        PickImageActivity pick = Robolectric.buildActivity(PickImageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PickImageActivity.class)).setup().get();
        // Taking the request out of the queue means a later call sees only requests started after
        // this one.
        ShadowActivity.IntentForResult request = shadowOf(pick).getNextStartedActivityForResult();
        assertEquals(12345, request.requestCode);
        // Kept because receiveResult finds the request code from the intent the request was
        // started with.
        picker = request.intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals("image/*", picker.getType());
        return pick;
    }

    /** Answers the picker; returns the crop request it then sends, if any. */
    private ShadowActivity.IntentForResult answerPicker(PickImageActivity pick, int resultCode, Intent data) {
        shadowOf(pick).receiveResult(picker, resultCode, data);
        idle();
        // Null when the answer made the screen finish without cropping.
        return shadowOf(pick).getNextStartedActivityForResult();
    }

    /** Runs the crop screen on the request as the user does: its Save button. */
    private static CropImageActivity crop(ShadowActivity.IntentForResult request) {
        assertEquals(23456, request.requestCode);
        // The cropper runs on the exact intent the screen sent, with the options packed into it.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, request.intent).setup().get();
        assertEquals("EDIT", crop.getTitle().toString());
        // Save crops and sets the activity's result before it finishes; the test passes that
        // result back itself.
        findButton(crop.getWindow().getDecorView(), "Save").performClick();
        assertTrue(crop.isFinishing());
        return crop;
    }

    @Test
    public void headerImageIsPickedCroppedStoredAndShown() throws Exception {
        File image = TestMedia.image("Camera", "beach.jpg", 300, 200);
        ActivityController<AlbumListActivity> home = Robolectric.buildActivity(AlbumListActivity.class,
                RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.seltatra.lanrovia")).setup();
        ((BaseGalleryActivity) home.get()).onStorageReady(false, null);
        AppState.until(() -> App.getInstance().getScanTask() == null);

        ImageView header = home.get().findViewById(R.id.left_header_image);
        Drawable bundled = header.getDrawable();
        // A tap on the header asks for confirmation first; only the positive button starts
        // PickImageActivity.
        header.performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Change the drawer background image?", confirm.getTitleView().getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        Intent started = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(PickImageActivity.class.getName(), started.getComponent().getClassName());
        // Home goes to the background, as when the new screen covers it, so resuming it later
        // reloads the header.
        home.pause().stop();

        PickImageActivity pick = startPick();
        CropImageActivity crop = crop(answerPicker(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image))));
        // The cropper's own intent is the request intent, which matches the crop request code.
        shadowOf(pick).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        idle();
        assertTrue(pick.isFinishing());

        // The whole image (the aspect ratio is free), saved as a JPEG at the stored URI.
        String stored = prefs().getString("pref_drawer_background", null);
        // The stored value is a URI whose path is a file on disk that decodes at the source size.
        Bitmap cropped = android.graphics.BitmapFactory.decodeFile(Uri.parse(stored).getPath());
        assertEquals(300, cropped.getWidth());
        assertEquals(200, cropped.getHeight());

        // Back home, the header shows it: red left half, blue right half, fitted to the header.
        home.start().resume().postResume();
        // Polls with until until a drawable other than the bundled one is set on the header.
        AppState.until(() -> header.getDrawable() != null && header.getDrawable() != bundled);
        Bitmap shown = ((BitmapDrawable) header.getDrawable()).getBitmap();
        // A 3:2 ratio, as in the 300x200 source: 300*2 = 200*3 = 600. A scaled size such as
        // 150x100 still passes.
        assertEquals(shown.getWidth() * 2, shown.getHeight() * 3);
        // Sampled one pixel inside each side edge at mid-height, away from the blended edges that
        // scaling and JPEG leave.
        int left = shown.getPixel(1, shown.getHeight() / 2);
        int right = shown.getPixel(shown.getWidth() - 2, shown.getHeight() / 2);
        // Loose bounds allow for JPEG and scaling error.
        assertTrue(Color.red(left) > 200 && Color.blue(left) < 60);
        assertTrue(Color.blue(right) > 200 && Color.red(right) < 60);
        // No UriEvent is left sticky on the bus for a later subscriber.
        assertNull(EventBus.getDefault().getStickyEvent(AppEvent.UriEvent.class));
    }

    @Test
    public void aRecreatedScreenOpensNoSecondPicker() {
        ActivityController<PickImageActivity> controller = Robolectric.buildActivity(PickImageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PickImageActivity.class)).setup();
        // Takes the first picker request out of the queue.
        shadowOf(controller.get()).getNextStartedActivityForResult();
        // recreate destroys the activity and builds a new one from its saved state; the new one
        // must not start a second picker.
        controller.recreate();
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
    }

    @Test
    public void cancelsFailedCropsAndEmptyResultsCloseTheScreenAndChangeNothing() throws IOException {
        File image = TestMedia.image("Camera", "beach.jpg", 300, 200);
        // A prior value that each failing path must leave in place.
        prefs().edit().putString("pref_drawer_background", "file:///old.jpg").apply();

        PickImageActivity pick = startPick();
        // Cancelling the picker closes the screen at once, with no crop request.
        assertNull(answerPicker(pick, Activity.RESULT_CANCELED, null));
        assertTrue(pick.isFinishing());

        pick = startPick();
        assertNull(answerPicker(pick, Activity.RESULT_OK, null));
        assertTrue("picker OK without data", pick.isFinishing());

        pick = startPick();
        assertNull(answerPicker(pick, Activity.RESULT_OK, new Intent()));
        assertTrue("picker OK without a URI", pick.isFinishing());

        // An image the cropper can't read comes back as a crop error.
        pick = startPick();
        // The picker reports a file that doesn't exist; the screen still sends a crop request, and
        // CropImageActivity sets the error code during setup.
        ShadowActivity.IntentForResult request = answerPicker(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(image.getParent(), "gone.jpg"))));
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, request.intent).setup().get();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, shadowOf(crop).getResultCode());
        shadowOf(pick).receiveResult(request.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertTrue("crop error", pick.isFinishing());

        pick = startPick();
        request = answerPicker(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The cropper's cancel is delivered directly, without running the cropper.
        shadowOf(pick).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue("crop cancelled", pick.isFinishing());

        pick = startPick();
        request = answerPicker(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // A crop OK whose intent carries no result.
        shadowOf(pick).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        assertTrue("crop OK without a URI", pick.isFinishing());

        // Runs anything the five paths posted before checking that nothing changed.
        idle();
        assertEquals("file:///old.jpg", prefs().getString("pref_drawer_background", null));
        assertNull(EventBus.getDefault().getStickyEvent(AppEvent.UriEvent.class));
    }

    /**
     * A depth-first search in child order that returns the first Button with exactly this text. It
     * returns null when there is none, and crop then fails with a NullPointerException.
     */
    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
