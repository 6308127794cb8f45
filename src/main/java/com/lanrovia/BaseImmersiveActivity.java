/*
 * Switches the window between immersive full screen and normal display through system UI
 * visibility flags, and provides one main-thread Handler for subclasses. toggleImmersiveMode reads
 * the current flags to choose a direction. enterImmersiveMode and exitImmersiveMode set the flags,
 * call the visibility hooks and post AppEvent.FlagChanged on EventBus. Subclasses supply
 * hideRunnable and the hooks.
 */
package com.lanrovia;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import org.greenrobot.eventbus.EventBus;

import com.lanrovia.utils.AppEvent;
import com.lanrovia.utils.AppLog;

public class BaseImmersiveActivity extends AppCompatActivity {

    /**
     * Taken from the runtime class, so logs name the concrete screen.
     */
    protected final String tag = this.getClass().getSimpleName();
    /**
     * Never assigned here. Subclasses set it; it is posted 5 s after leaving immersive mode.
     */
    protected Runnable hideRunnable;
    /**
     * Only read here, to decide whether onBeforeImmersiveExit runs.
     */
    protected boolean immersiveActive;
    private Handler handler;

    /**
     * Created lazily on the main looper, so posted runnables run on the UI thread whichever thread
     * posts them.
     */
    public Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public void toggleImmersiveMode() {
        int value = getWindow().getDecorView().getSystemUiVisibility();
        // (value | FLAG) == value holds only when the immersive bit (full screen before KitKat,
        // which has no immersive bit) is already set. So immersiveOn means immersive is currently
        // on, and this branch leaves it.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_IMMERSIVE : View.SYSTEM_UI_FLAG_FULLSCREEN;
        boolean immersiveOn = (value | flag) == value;
        if (immersiveOn) {
            if (immersiveActive) onBeforeImmersiveExit();
            exitImmersiveMode();
            getHandler().removeCallbacks(hideRunnable);
            // 5000 ms after the bars appear, hideRunnable runs. Entering immersive mode removes it
            // so it cannot fire late.
            getHandler().postDelayed(hideRunnable, 5000);
            AppLog.info(tag, "Turning immersive mode mode off. ");
        } else {
            enterImmersiveMode();
            getHandler().removeCallbacks(hideRunnable);
            AppLog.info(tag, "Turning immersive mode mode on.");

        }
    }

    public void enterImmersiveMode() {
        // Set the content to appear under the system bars so that the
        // content doesn't resize when the system bars hide and show.
        // Hide the nav bar and status bar
        final int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        } else {
            // Before KitKat there is no immersive flag, so this uses full screen with low-profile
            // bars.
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
        onToolbarVisibilityChanged(false);
        onNavigationVisibilityChanged(false);
        EventBus.getDefault().post(new AppEvent.FlagChanged(false));
    }

    protected void exitImmersiveMode() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        // From KitKat on, only the layout flags stay, so content keeps its full-screen layout
        // while the bars show. Below KitKat, every flag is cleared.
        getWindow().getDecorView().setSystemUiVisibility(flags);
        onNavigationVisibilityChanged(true);
        onToolbarVisibilityChanged(true);
        EventBus.getDefault().post(new AppEvent.FlagChanged(true));
    }

    public int getSystemUiFlags() {
        return getWindow().getDecorView().getSystemUiVisibility();
    }


    public void setSystemUiFlags(int flags) {
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }


    protected void onToolbarVisibilityChanged(boolean value) {
    }

    protected void onNavigationVisibilityChanged(boolean value) {
    }

    protected void onBeforeImmersiveExit() {

    }
}
