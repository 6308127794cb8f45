/*
 * Hosts the settings screen: it applies the saved theme, attaches swipe-to-close and the toolbar,
 * then puts a SettingsFragment into album_fragment. It also serves that fragment's requests.
 * showFolderPicker opens a chooser rooted at external storage, and choosing a file or directory
 * there scans it on a background task; showIncludedAlbums opens the included-folders dialog.
 * restart marks the intent so that the relaunched screen posts a sticky ThemeChanged event.
 */
package com.lanrovia.settings;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrPosition;
import com.seltatra.lanrovia.R;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

import com.lanrovia.BaseGalleryActivity;
import seltatra.com.lanrovia.services.RunnableTask;
import com.lanrovia.utils.AppEvent;
import com.lanrovia.utils.AppPrefs;
import com.lanrovia.utils.MediaScanner;
import com.lanrovia.utils.PureUtils;

public class SettingsActivity extends BaseGalleryActivity implements FolderChooserDialog.FolderCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, or the inflated views
        // keep the default theme.
        setTheme(AppPrefs.getThemeResId());
        super.onCreate(savedInstanceState);
        // restart() puts themeChange on this intent, so only a relaunch after a theme switch
        // posts ThemeChanged; a normal launch reads the false default.
        if (getIntent().getBooleanExtra("themeChange", false)) {
            EventBus.getDefault().postSticky(new AppEvent.ThemeChanged());
        }
        setContentView(R.layout.settings_layout);
        // swipe-to-close configuration for this screen
        Slidr.attach(this, new SlidrConfig.Builder()
                        .primaryColor(PureUtils.getPrimaryColor(this))
                        .secondaryColor(PureUtils.getAccentColor(this))
                        .position(SlidrPosition.LEFT)
                        .sensitivity(1.0f)
                        .scrimColor(Color.BLACK)
                        .scrimStartAlpha(0.8f)
                        .scrimEndAlpha(0f)
                        .velocityThreshold(2400f)
                        .distanceThreshold(0.3f)
                        .edge(false)
                        .build()
        );
        // The same animation pair runs in onBackPressed, so opening and closing the screen slide
        // the same way.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        PureUtils.applyFonts(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // replace removes any fragment already in album_fragment, such as one restored after
        // recreation, before adding the new one.
        getFragmentManager().beginTransaction()
                .replace(R.id.album_fragment,
                        new SettingsFragment(), "blah")
                .commit();
    }

    //show a dialog to pick a folder
    public void showFolderPicker() {
        (new FolderChooserDialog.Builder(this)).initialPath(Environment.getExternalStorageDirectory().getPath())
                .chooseButton(R.string.include)
                .goUpLabel("...Go Up")
                .tag(getString(R.string.include))
                .show(this);
    }

    public void showIncludedAlbums(){
        PureUtils.showIncludedFoldersDialog(this, "Included Albums", true, false);
    }

    @Override
    public void onFolderSelection(final FolderChooserDialog dialog, final File file) {
        // Only a chooser whose tag matches the include string starts a scan; any other selection
        // is ignored.
        if (dialog.getTag().equals(getString(R.string.include))) {
            // The scan runs on the thread pool, so walking a directory does not block the UI
            // thread.
            RunnableTask task = new RunnableTask(new Runnable() {
                @Override
                public void run() {
                    MediaScanner.scanFileOrDirectory(file, null, null, true);
                }
            }, null);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Dismissing the chooser needs no action, and no scan starts.
     */
    @Override
    public void onFolderChooserDismissed(FolderChooserDialog dialog) {
    }

    @Override
    public void restart(){
        // The extra is set on this intent before the base restart runs, and the check in onCreate
        // reads it back from the intent.
        getIntent().putExtra("themeChange", true);
        super.restart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow is handled like Back, so it also gets the slide-out animation;
        // returning true consumes the item.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This is called after super.onBackPressed, so the custom animation replaces the default
        // exit transition of the finishing activity.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}
