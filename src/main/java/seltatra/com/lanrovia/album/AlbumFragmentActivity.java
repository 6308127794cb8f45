package seltatra.com.lanrovia.album;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.seltatra.lanrovia.R;

import seltatra.com.lanrovia.App;
import seltatra.com.lanrovia.BaseActivity;
import seltatra.com.lanrovia.model.MediaItem;
import seltatra.com.lanrovia.utils.ColorUtils;
import seltatra.com.lanrovia.utils.EventMessage;
import seltatra.com.lanrovia.utils.Logger;
import seltatra.com.lanrovia.utils.ThemeSettings;
import seltatra.com.lanrovia.utils.TransitionCallback;

/**
 * Hosts a single AlbumFragment and routes back presses, item changes, scan results and
 * shared-element reenter handling to it.
 */
public class AlbumFragmentActivity extends BaseActivity {

    final String TAG = AlbumFragmentActivity.class.getSimpleName();
    private boolean isTimeline;
    private b.f.a.a.c_2 swipeBack;

    private AlbumFragment albumFragment;

    /**
     * Called from onCreate, so the pending transition set at the end becomes this activity's
     * opening animation.
     */
    private void initSwipeBack() {
        int color = ColorUtils.getPrimaryColor(this);
        final b.f.a.a.b_2.a_2 config = new b.f.a.a.b_2.a_2();
        config.a(color);
        config.c(ColorUtils.getAccentColor((Context) this));
        config.a(b.f.a.a.e_2.LEFT);
        config.d(1.f);
        config.b(Color.BLACK);
        config.c(0.8f);
        config.b(0f);
        config.e(2400f);
        config.a(0.25f);
        config.a(false);
        swipeBack = b.f.a.d_2.a(AlbumFragmentActivity.this, config.a());
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView, or the inflated
        // views keep the manifest theme.
        setTheme(ThemeSettings.getAlbumActivityTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_fragment);
        // Defaults to false when the launching intent has no "Timeline" extra; the value is passed
        // to the fragment unchanged.
        isTimeline = getIntent().getBooleanExtra("Timeline", false);
        initSwipeBack();

        FragmentManager fm = getSupportFragmentManager();

        albumFragment = new AlbumFragment();
        Bundle args = new Bundle();
        args.putBoolean("delay", App.getInstance().shouldDelay());
        args.putBoolean("activityHandleBack", true);
        args.putBoolean("Timeline", isTimeline);
        albumFragment.setArguments(args);

        // Pops any leftover back-stack entry before the fragment is replaced; with an empty stack
        // this does nothing.
        fm.popBackStack();
        fm.beginTransaction()
                .replace(R.id.fragment_album_list, albumFragment, TAG).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        getHandler().postDelayed(new ReenterDelayTask(this), 750L);
    }

    @Override
    public void handleBackPress() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        Logger.debug(TAG, "onBackPressed");
        // The fragment gets the first chance at the press; if it consumes it, the activity stays
        // open.
        boolean backSelected = albumFragment != null && albumFragment.handleBack();
        if (backSelected) {
            return;
        }

        swipeBack.lock();
        super.onBackPressed();
        // Called after super.onBackPressed so it sets the closing animation for the finish that
        // super just requested.
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_right);
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        if (albumFragment == null) {
            return;
        }

        // The enter transition is postponed here, so handleReenterResult has to start it again.
        supportPostponeEnterTransition();
        if (data == null) {
            Logger.debug(TAG, "onActivityReenter - data null");
            return;
        }
        handleReenterResult(resultCode, data);
    }

    @Override
    public void setClickedRecycler(RecyclerView clickedRecycler) {
        this.clickedRecycler = clickedRecycler;
    }

    public void handleReenterResult(int resultCode, Intent data) {
        Logger.debug(TAG, "onActivityReenter resultcode ok? %s", resultCode == RESULT_OK);
        // Every path, including the catch, either starts the postponed transition directly or
        // hands that to ReenterPreDrawListener, so the window never stays postponed.
        try {
            final int imageposition = albumFragment.getReenterPosition(resultCode, data);
            Logger.debug(TAG, "onActivityReenter: imageposition %s", imageposition);
            if (clickedRecycler != null) {
                Logger.debug(TAG, "onActivityReenter: clickedRecycler not null");
                // Staggered grids get the app-wide scroll offset so the returning item lands at
                // that offset; other layouts just scroll it into view.
                if (ThemeSettings.isStaggeredGrid() && clickedRecycler.getLayoutManager() != null && clickedRecycler.getLayoutManager() instanceof StaggeredGridLayoutManager) {
                    ((StaggeredGridLayoutManager) clickedRecycler.getLayoutManager()).scrollToPositionWithOffset(imageposition, (int) App.getInstance().getScrollOffset());
                } else {
                    clickedRecycler.scrollToPosition(imageposition);
                }
                final TransitionCallback tcb = new TransitionCallback();
                setExitSharedElementCallback(tcb);
                // Shared-element window transitions exist only from API 21.
                if (Build.VERSION.SDK_INT >= 21) {
                    getWindow().getSharedElementExitTransition().addListener(new ExitTransitionListener(this));
                }
                Logger.debug(TAG, "onActivityReenter: clickedRecycler attached to window %s", clickedRecycler.isAttachedToWindow());
                // A detached view gets no pre-draw pass, so the transition is started at once
                // instead of waiting for one.
                if (clickedRecycler.isAttachedToWindow()) {
                    // the postponed transition is started once the list has been laid out again
                    clickedRecycler.getViewTreeObserver().addOnPreDrawListener(
                            new ReenterPreDrawListener(this, imageposition, tcb));
                } else {
                    supportStartPostponedEnterTransition();
                }
            } else {
                supportStartPostponedEnterTransition();
            }
        } catch (Exception e) {
            Logger.error(TAG, e, "onActivityReenter");
            supportStartPostponedEnterTransition();
        }
    }

    @Override
    public void onMessageEvent(EventMessage.MediaScanFinishedEvent message) {
        Logger.debug(TAG, "EventMessage.MediaScanFinished");
        // Events can arrive while the activity is closing; refreshing then would touch a fragment
        // that is being torn down.
        if (isFinishing() || isDestroyed()) {
            Logger.debug(TAG, "EventMessage.MediaScanFinished -- returning");
            return;
        }
        albumFragment.refresh();
    }

    @Override
    public void onItemChanged(MediaItem mi, boolean changeSelected) {
        if (albumFragment != null) albumFragment.onItemChanged(mi, changeSelected);
    }
}
