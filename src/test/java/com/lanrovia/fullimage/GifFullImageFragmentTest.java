/*
 * Opens the viewer on a one-GIF album and checks that the GIF fragment is chosen, that its speed
 * label starts at 1.0X, and that the speed control hides and shows with the bars. The enter step
 * is expected to throw because the decoder cannot load, so the taps that follow are made on the
 * thumbnail view.
 */
package com.lanrovia.fullimage;

import android.content.Intent;
import android.view.View;

import com.lanrovia.AppState;
import com.seltatra.lanrovia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.lanrovia.AppState.idle;
import static com.lanrovia.fullimage.Viewer.*;
import static org.junit.Assert.*;

/**
 * The GIF page. android-gif-drawable decodes in a native library built for Android, which can't
 * load here: the first GifDrawable throws ExceptionInInitializerError ("Library
 * libpl_droidsonroids_gif.so for supported ABIs not found in APK file"), so playback and the speed
 * buttons (whose listeners are set once the drawable plays) are checked only up to that call.
 */
@RunWith(RobolectricTestRunner.class)
public class GifFullImageFragmentTest {

    @Rule public final AppState appState = new AppState();

    @Test
    public void theGifPageStartsTheGifDrawableAndItsSpeedControlsFollowTheBars() throws Exception {
        Intent intent = intent(album("Fun", "a.gif"), 0);
        FullImageDisplayActivity activity = Robolectric.buildActivity(FullImageDisplayActivity.class, intent).setup().get();
        idle(100);
        assertTrue(page(activity) instanceof GifFullImageFragment);
        View speed = view(activity, R.id.speed_control);
        assertEquals("1.0X", ((android.widget.TextView) view(activity, R.id.speed_info)).getText().toString());
        // The enter transition starts once the thumbnail is loaded.
        AppState.until(() -> ((android.widget.ImageView) view(activity, R.id.full_image_thumb)).getDrawable() != null);
        try {
            // fail runs only if enter returns normally. The caught error's cause must name the
            // missing library, so any other initialiser failure still fails the test.
            enter(activity);
            fail("the native GIF decoder loaded");
        } catch (ExceptionInInitializerError e) {
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("libpl_droidsonroids_gif.so"));
        }

        // Each tap on the thumbnail toggles the speed control along with the bars, and idle(400)
        // lets the toggle finish before the check.
        view(activity, R.id.full_image_thumb).performClick();
        idle(400);
        assertEquals(View.GONE, speed.getVisibility());
        view(activity, R.id.full_image_thumb).performClick();
        idle(400);
        assertEquals(View.VISIBLE, speed.getVisibility());
    }
}
