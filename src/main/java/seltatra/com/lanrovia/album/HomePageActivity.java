/*
 * HomePageActivity hosts a four-tab home screen: a ViewPager backed by HomePagerAdapter, an
 * AHBottomNavigation bar whose items line up with the pager positions, and an empty/scan
 * placeholder shown while media is missing or being scanned. onCreate either runs App init and
 * beginSetup at once or, in picker mode, runs a lazy init through MediaLoader first;
 * startInitialSetup then either starts MediaScanService and shows the scan placeholder, or goes on
 * to initOrPromptPermission, which leads to setupPager. Background work goes through
 * MediaLoader.execute as a work task plus an optional completion task, and UI follow-ups are
 * posted on the activity handler, often with a delay. Pending event-bus messages for scans,
 * refreshes, loaded media and theme changes are checked on resume and turned into refreshes. Back
 * presses, reentry and item changes are passed to the current tab's fragment when it is a
 * ManagedTab.
 */
package seltatra.com.lanrovia.album;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.seltatra.lanrovia.R;

import java.io.File;

import org.greenrobot.eventbus.ThreadMode;

import seltatra.com.lanrovia.App;
import seltatra.com.lanrovia.BaseActivity;
import seltatra.com.lanrovia.ManagedTab;
import seltatra.com.lanrovia.TabFragment;
import seltatra.com.lanrovia.albumlist.AlbumListFragment;
import seltatra.com.lanrovia.albumlist.GridAlbumListFragment;
import seltatra.com.lanrovia.albumlist.ListAlbumListFragment;
import seltatra.com.lanrovia.albumlist.TagListFragment;
import seltatra.com.lanrovia.model.MediaItem;
import seltatra.com.lanrovia.services.MediaLoader;
import seltatra.com.lanrovia.services.MediaScanService;
import seltatra.com.lanrovia.utils.AppPrompts;
import seltatra.com.lanrovia.utils.ArrayFragmentPagerAdapter;
import seltatra.com.lanrovia.utils.ColorUtils;
import seltatra.com.lanrovia.utils.EventMessage;
import seltatra.com.lanrovia.utils.FileUtils;
import seltatra.com.lanrovia.utils.Logger;
import seltatra.com.lanrovia.utils.NavigationHelper;
import seltatra.com.lanrovia.utils.PageTracker;
import seltatra.com.lanrovia.utils.ThemeSettings;

public class HomePageActivity extends BaseActivity implements View.OnClickListener {

    final String TAG = HomePageActivity.class.getSimpleName();
    /**
     * Set in onCreate from whether the album layout setting equals "Nested"; it picks grid or list
     * fragments for tabs 1 and 3 and is passed to page tracking, so it must be read before the
     * adapter creates any fragment.
     */
    boolean isNestedTheme = true;
    ViewPager pager;
    HomePagerAdapter pagerAdapter;
    AHBottomNavigation bottomNavigation;

    /**
     * Created only in setupBottomNavigation; onPageChanged and onRefreshRequested dereference it,
     * so they depend on setupPager having run.
     */
    private NavigationHelper navHelper;

    private void initEmptyState() {
    }

    @Override
    public void onPageChanged() {
        navHelper.handlePageChange();
    }

    /**
     * Does nothing until setupPager has assigned pagerAdapter, so update requests made during a
     * scan-only startup are dropped.
     */
    private void postFragmentUpdate() {
        if (pagerAdapter == null) {
            return;
        }
        getHandler().post(new FragmentUpdateTask(this));
    }

    final void refreshFragments() {
        if (pagerAdapter == null) {
            return;
        }

        getHandler().post(new FragmentRefreshTask(this));
    }

    @Override
    public void handleBackPress() {
    }

    /**
     * Replaces whatever the empty_view container holds with the scan layout and re-points
     * animationView and emptyTitle at the new views, so later updateEmptyView calls and onDestroy
     * act on the scan widgets rather than the ones found in onCreate.
     */
    private void showEmptyScanView() {
        RelativeLayout emptyView = (RelativeLayout) findViewById(R.id.empty_view);
        emptyView.removeAllViews();
        LinearLayout emptyScanView = (LinearLayout) getLayoutInflater().inflate(R.layout.empty_view_mediascan, null);
        emptyView.addView(emptyScanView);
        animationView = (LottieAnimationView) emptyScanView.findViewById(R.id.animation_view_scan);
        emptyTitle = (TextView) emptyScanView.findViewById(R.id.empty_title_scan);
        ColorUtils.applyColors(emptyTitle);
        updateEmptyView(0);

        animationView.setSpeed(1);
        initEmptyState();
    }

    /**
     * The four items are added in the same order as the pager positions 0 to 3, so a tab index
     * from the bar can be passed straight to pagerAdapter.getItem.
     */
    private void setupBottomNavigation() {
        resetNavigation();
        bottomNavigation.b();
        bottomNavigation.addItem(new AHBottomNavigationItem(getString(R.string.timeline), R.drawable.timeline_vector));
        bottomNavigation.addItem(new AHBottomNavigationItem(getString(R.string.albums), R.drawable.albums_drawer));
        bottomNavigation.addItem(new AHBottomNavigationItem(getString(R.string.library), R.drawable.ic_icon_overview));
        bottomNavigation.addItem(new AHBottomNavigationItem(getString(R.string.tags), R.drawable.tags_drawer));
        bottomNavigation.setDefaultBackgroundColor(ColorUtils.getBackgroundColor(this));
        bottomNavigation.setBehaviorTranslationEnabled(false);
        bottomNavigation.setAccentColor(ColorUtils.getAccentColor((Context) this));
        bottomNavigation.setInactiveColor(Color.parseColor("#747474"));
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        bottomNavigation.setColored(false);
        bottomNavigation.setCurrentItem(0);
        bottomNavigation.setOnTabSelectedListener(new TabSelectedListener(this));

        // Built last so the helper receives a bar that already has its items, colors and listener.
        navHelper = new BottomNavigationHelper(HomePageActivity.this, bottomNavigation);
    }

    /**
     * The order matters: the bar is looked up before setupBottomNavigation configures it, and the
     * adapter is attached before loadMediaLibrary starts filling the tabs. With four pages, an
     * offscreen limit of 4 keeps every tab alive once created.
     */
    final void setupPager() {
        updateEmptyView(10);
        bottomNavigation = (AHBottomNavigation) findViewById(R.id.bottom_navigation);
        setupBottomNavigation();
        initEmptyState();

        pager = (ViewPager) findViewById(R.id.home_page_pager);
        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setOffscreenPageLimit(4);

        loadMediaLibrary();

        // PagerReadyTask runs 300 ms after setup, giving the pager time to attach its first
        // fragments.
        getHandler().postDelayed(new PagerReadyTask(this), 300L);
        // The what's-new prompt appears whenever the stored version code differs from 71;
        // saveVersionCode runs on every call afterwards.
        if (ThemeSettings.getLastVersionCode() != 71) {
            AppPrompts.Actions.showWhatsNew(this);
        }
        ThemeSettings.saveVersionCode();
    }

    private void loadMediaLibrary() {
        // A one-element array lets the load task and its completion task share one mutable
        // counter, since both get the same array.
        final int[] count = {0};

        MediaLoader.execute(
                new MediaLibraryLoadTask(this, count),
                new MediaLibraryLoadedTask(this, count));
    }

    /**
     * In picker mode, init runs through MediaLoader and finishes in PickerInitDoneTask; otherwise
     * the pager is built at once on the calling thread.
     */
    final void initOrPromptPermission() {
        if (shouldSkipInit()) {
            return;
        }

        if (App.getInstance().isPickerMode()) {
            MediaLoader.execute(
                    new PickerInitTask(this),
                    new PickerInitDoneTask(this));
        } else {
            setupPager();
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(EventMessage.MediaLoadedEvent message) {
    }

    @Override
    protected void onDestroy() {
        // The animation is stopped before super.onDestroy, and the release task is queued after it
        // with no completion task.
        if (animationView != null) {
            animationView.clearAnimation();
            animationView.a();
            animationView.e();
        }
        super.onDestroy();
        MediaLoader.execute(new ReleaseTask(this), null);
    }

    private void resetNavigation() {
    }

    public void setToolbar(Toolbar toolbar) {
    }

    @Override
    public void onRefreshRequested() {
        navHelper.handleRefresh();
    }

    /**
     * pagerAdapter and bottomNavigation are used without a null check, so this relies on
     * setupPager having run; the enter transition is postponed only when a ManagedTab is current
     * and data is present.
     */
    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        TabFragment fragment = pagerAdapter.getItem(bottomNavigation.getCurrentItem());
        if (fragment instanceof ManagedTab) {
            if (data == null) {
                Logger.debug(TAG, "onActivityReenter - data null");
                return;
            }
            supportPostponeEnterTransition();
            handleReenter(resultCode, data, (ManagedTab) fragment);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With request code 1234 the returned data URI becomes this activity's own result with
        // read permission granted, picker mode is cleared and the activity finishes. Any non-OK
        // result clears capturePath, and super is called in every case.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1234 && data != null) {
                Intent result = new Intent();
                result.setData(data.getData());
                result.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                setResult(RESULT_OK, result);
                App.getInstance().setPickerMode(false);
                finish();
            } else if (requestCode == 2354) {
                Logger.debug(TAG, "Capture success!!");
                // A successful capture registers the file through FileUtils.handleNewFile and
                // broadcasts a media-scanner intent with its file URI so the system indexes the
                // new file.
                if (!TextUtils.isEmpty(capturePath)) {
                    FileUtils.handleNewFile(capturePath, null);
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    File f = new File(capturePath);
                    Uri contentUri = Uri.fromFile(f);
                    mediaScanIntent.setData(contentUri);
                    sendBroadcast(mediaScanIntent);
                }
            }
        } else {
            capturePath = null;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        Logger.debug(TAG, "onBackPressed");
        // Before the pager exists, back keeps the default behaviour; afterwards the current
        // ManagedTab tab gets first chance, and a true result from handleBack consumes the press.
        if (pagerAdapter == null) {
            super.onBackPressed();
        } else {
            TabFragment currFragment = pagerAdapter.getItem(bottomNavigation.getCurrentItem());
            boolean backSelected;
            if (currFragment instanceof ManagedTab) {
                backSelected = ((ManagedTab) currFragment).handleBack();
            } else {
                backSelected = false;
            }
            if (backSelected) {
                return;
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        // Map, favorites and settings open through tasks posted 50 ms later; the Google+ prompt
        // runs at once, and other view ids are ignored.
        switch (view.getId()) {
            case R.id.map_drawer:
                getHandler().postDelayed(new OpenMapTask(this), 50L);
                break;
            case R.id.favorites:
                getHandler().postDelayed(new OpenFavoritesTask(this), 50L);
                break;
            case R.id.settings:
                getHandler().postDelayed(new OpenSettingsTask(this), 50L);
                break;
            case R.id.join_google_plus:
                AppPrompts.Actions.joinGooglePlus(this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The home theme is set before super.onCreate so it applies to the views inflated from the
        // layout.
        setTheme(ThemeSettings.getHomeTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_page_activity);

        overridePendingTransition(R.anim.bottom_top, R.anim.top_bottom);
        // Picker mode is taken from the launching intent before anything below reads it.
        App.getInstance().setPickerMode(isPickerIntent(getIntent()));

        //noinspection ConstantConditions
        emptyView = findViewById(R.id.empty_view);
        animationView = (LottieAnimationView) findViewById(R.id.animation_view);
        emptyTitle = (TextView) findViewById(R.id.empty_title);

        Button button = (Button) findViewById(R.id.ask_permission);
        if (button != null) {
            button.setOnClickListener(new AskPermissionClickListener(this, savedInstanceState));
        }
        ColorUtils.applyColors(emptyView);

        isNestedTheme = ThemeSettings.getAlbumLayout().equals("Nested");

        // In picker mode App init is deferred to a MediaLoader task and setup continues in
        // PickerLazyInitDoneTask with the saved state; otherwise App init and beginSetup run
        // directly.
        if (App.getInstance().isPickerMode()) {
            Logger.log(TAG, "ImagePicker - perform lazy init");

            MediaLoader.execute(
                    new PickerLazyInitTask(this),
                    new PickerLazyInitDoneTask(this, savedInstanceState));
        } else {
            App.getInstance().init(this);
            beginSetup(savedInstanceState);
        }
    }

    @org.greenrobot.eventbus.Subscribe
    public void onMessageEvent(EventMessage.RefreshDataEvent message) {
        Logger.debug(TAG, "EventMessage.RefreshDataForHome");
        // Events arriving while the activity is finishing or destroyed are ignored; the refresh
        // itself is moved onto the UI thread because this subscriber declares no thread mode.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        org.greenrobot.eventbus.EventBus.b().e(message);
        runOnUiThread(new RefreshDataTask(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pending events are checked in priority order: a scan-needed event starts a scan, else a
        // scan-finished event, else a refresh event; only one of the three runs. Both the finished
        // and refresh cases are handled as a fresh MediaScanFinishedEvent.
        EventMessage.MediaScanNeededEvent scanNeededEvent = org.greenrobot.eventbus.EventBus.b().a(EventMessage.MediaScanNeededEvent.class);
        if (scanNeededEvent != null) {
            Logger.debug(TAG, "onResume: found MediaScanNeeded");
            org.greenrobot.eventbus.EventBus.b().e(scanNeededEvent);
            scanDirectories();
        } else {
            EventMessage.MediaScanFinishedEvent doneEvent = org.greenrobot.eventbus.EventBus.b().a(EventMessage.MediaScanFinishedEvent.class);
            if (doneEvent != null) {
                Logger.debug(TAG, "onResume: found MediaScanFinished");

                org.greenrobot.eventbus.EventBus.b().e(doneEvent);
                onMessageEvent(new EventMessage.MediaScanFinishedEvent());
            } else {
                EventMessage.RefreshDataEvent refreshEvent = org.greenrobot.eventbus.EventBus.b().a(EventMessage.RefreshDataEvent.class);
                if (refreshEvent != null) {
                    Logger.debug(TAG, "onResume: found RefreshDataForHome");

                    org.greenrobot.eventbus.EventBus.b().e(refreshEvent);
                    onMessageEvent(new EventMessage.MediaScanFinishedEvent());
                }
            }
        }
        // A pending MediaLoadedEvent is handled on its own, whatever the chain above did.
        EventMessage.MediaLoadedEvent mediaLoadedEvent = org.greenrobot.eventbus.EventBus.b().a(EventMessage.MediaLoadedEvent.class);
        if (mediaLoadedEvent != null) {
            org.greenrobot.eventbus.EventBus.b().e(mediaLoadedEvent);
            onMessageEvent(mediaLoadedEvent);
        }

        // ResumeTask runs 750 ms after every resume.
        getHandler().postDelayed(new ResumeTask(this), 750L);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // A theme change shows a toast and applies ThemeChangeTask 300 ms later; a
        // NullPointerException here is logged instead of crashing the resume.
        try {
            EventMessage.ThemeChangeEvent themeEvent = org.greenrobot.eventbus.EventBus.b().a(EventMessage.ThemeChangeEvent.class);
            if (themeEvent != null) {
                Toast.makeText(this, R.string.changing_theme, Toast.LENGTH_SHORT).show();
                org.greenrobot.eventbus.EventBus.b().e(themeEvent);
                getHandler().postDelayed(new ThemeChangeTask(this), 300L);
            }
        } catch (NullPointerException e) {
            Logger.error(TAG, e, "onPostResume");
        }
    }

    public void scanDirectories() {
        Logger.debug(TAG, "scanDirectories");
        // Fragments are told to update first (only once the pager exists), then the scan is queued
        // with no completion task.
        postFragmentUpdate();
        MediaLoader.execute(new ScanDirectoriesTask(this), null);
    }

    public void loadDirectories() {
        // Same shared counter pattern as loadMediaLibrary, with directory tasks.
        final int[] count = {0};

        MediaLoader.execute(
                new DirectoryLoadTask(this, count),
                new DirectoryLoadedTask(this, count));
    }

    @Override
    protected void startInitialSetup(boolean delay, Bundle savedInstanceState) {
        // The pending flag defaults to true, so a missing preference counts as a first run.
        // Pending with no scan running: mark the scan running, start MediaScanService with
        // firstRun and the accent color, show the scan view and stop. Pending with a scan already
        // running: update the empty view and carry on to init. Not pending but scanning: show the
        // scan view and stop.
        if (ThemeSettings.getBoolean(getString(R.string.pref_initialsync_pending), true)) {
            Logger.debug(TAG, "Run MediaScan for first time(Maybe interrupted). delay %s", delay);
            if (!App.getInstance().isScanRunning()) {
                App.getInstance().setScanRunning(true);
                Intent intent = new Intent(this, MediaScanService.class);
                intent.putExtra("firstRun", true);
                intent.putExtra("color", ColorUtils.getAccentColor((Context) this));
                startService(intent);
                showEmptyScanView();
                return;
            } else {
                updateEmptyView(0);
            }
        } else if (App.getInstance().isScanRunning()) {
            showEmptyScanView();
            return;
        }
        // Otherwise init runs 300 ms later through DelayedInitTask or immediately.
        if (delay) {
            getHandler().postDelayed(new DelayedInitTask(this), 300L);
        } else {
            initOrPromptPermission();
        }
    }

    @Override
    public void onMessageEvent(EventMessage.MediaScanFinishedEvent message) {
        Logger.debug(TAG, "EventMessage.MediaScanFinished");
        if (isFinishing() || isDestroyed()) {
            return;
        }

        runOnUiThread(new MediaScanFinishedTask(this));
    }

    @Override
    public void onItemSelected(@NonNull MediaItem mi) {
        // Null is still checked despite the annotation; an item not yet scanned triggers a
        // directory scan instead of a load.
        if (mi == null) {
            return;
        }

        if (!mi.isScanned()) {
            scanDirectories();
            return;
        }

        postFragmentUpdate();
        MediaLoader.execute(
                new ItemLoadTask(this, mi),
                null
        );
    }

    @Override
    public void onItemChanged(MediaItem mi, boolean changeSelected) {
        // Changes go only to the current tab, and only when it is a ManagedTab.
        TabFragment fragment = pagerAdapter.getItem(bottomNavigation.getCurrentItem());
        if (fragment instanceof ManagedTab) {
            ((ManagedTab) fragment).onItemChanged(mi, changeSelected);
        }
    }

    /**
     * Fragments are cached per position in the inherited fragments map; getItem creates each one
     * lazily and setPrimaryItem sends selection callbacks to ManagedTab tabs.
     */
    class HomePagerAdapter extends ArrayFragmentPagerAdapter {

        /**
         * Starts at -1 so the first setPrimaryItem call never matches a real position.
         */
        private int currentPosition = -1;

        public HomePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * ViewPager calls this repeatedly for the same page, so the early return skips duplicate
         * callbacks and tracking. On a real change the old tab is deselected, the position
         * updated, the new tab selected and its toolbar, if any, handed to the activity.
         * Exceptions are logged so tracking still runs.
         */
        @Override
        public synchronized void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            try {
                if (currentPosition == position) {
                    return;
                }
                TabFragment fragment = getCachedItem(currentPosition);
                if (fragment instanceof ManagedTab) {
                    ((ManagedTab) fragment).onTabDeselected();
                }
                currentPosition = position;
                super.setPrimaryItem(container, position, object);

                Logger.debug(TAG, "setPrimaryItem %s", currentPosition);
                fragment = this.getCachedItem(position);
                if (fragment instanceof ManagedTab) {
                    Toolbar toolbar = ((ManagedTab) fragment).getToolbar();
                    ((ManagedTab) fragment).onTabSelected();
                    if (toolbar != null) {
                        setToolbar(toolbar);
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e, "setPrimaryItem");
            }

            // Tracking follows the bar order, for example position 1 reports albums along with the
            // nested-layout flag.
            if (position == 0) {
                PageTracker.trackTimeline();
            } else if (position == 1) {
                PageTracker.trackAlbums(isNestedTheme);
            } else if (position == 2) {
                PageTracker.trackLibrary(isNestedTheme);
            } else if (position == 3) {
                PageTracker.trackTags(isNestedTheme);
            }
        }

        @Override
        public TabFragment getItem(int position) {
            // Each branch stores its new fragment before returning, so later calls get the cached
            // instance; positions outside 0 to 3 return null.
            if (getCachedItem(position) != null) {
                return getCachedItem(position);
            }
            if (position == 0) {
                AlbumFragment at = new AlbumFragment();
                Bundle args = new Bundle();
                // Only the timeline tab gets the Timeline flag; every tab here is created with
                // delay set.
                args.putBoolean("Timeline", true);
                args.putBoolean("delay", true);
                at.setArguments(args);
                fragments.put(position, at);
                return at;
            } else if (position == 1) {
                AlbumListFragment alf;
                if (isNestedTheme) {
                    alf = new GridAlbumListFragment();
                } else {
                    alf = new ListAlbumListFragment();
                }
                Bundle args = new Bundle();
                args.putBoolean("delay", true);
                alf.setArguments(args);
                fragments.put(position, alf);
                return alf;
            } else if (position == 2) {
                TagListFragment tlf = new TagListFragment();
                Bundle args = new Bundle();
                tlf.setArguments(args);
                args.putBoolean("delay", true);
                // The tag list on tab 2 is told not to leave back handling to the activity.
                args.putBoolean("activityHandleBack", false);
                fragments.put(position, tlf);
                return tlf;
            } else if (position == 3) {
                AlbumListFragment alf;
                if (isNestedTheme) {
                    alf = new GridAlbumListFragment();
                } else {
                    alf = new ListAlbumListFragment();
                }
                Bundle args = new Bundle();
                // Tab 3 reuses the album list fragment with show_tags set, unlike tab 1.
                args.putBoolean("show_tags", true);
                args.putBoolean("delay", true);
                alf.setArguments(args);
                fragments.put(position, alf);
                return alf;
            }
            return null;
        }

        @Override
        public int getCount() {
            // Four pages, matching the four bottom navigation items and the offscreen limit.
            return 4;
        }
    }
}
