/*
 * Shows the main album screen. It sets the theme and layout, asks for storage access, then puts
 * one list fragment into R.id.fragment_album_list: albums, nested groups or tags, picked from the
 * drawer and shaped by the saved grid or nested view preference. Each fragment is added under the
 * tag className, and the menu, back and hidden-file handlers use that tag to find the current
 * AlbumListFragment and tell it to scan. The three switch methods share currentMode to skip repeat
 * switches and navigationPending to drop a request while another is still queued. In picker mode,
 * set from a PICK or GET_CONTENT intent, the drawer is locked and a picked item's URI is returned
 * to the caller. EventBus events change the drawer header image, restart the screen after a theme
 * change and open album info.
 */
package com.lanrovia.albumlist;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.SharedElementCallback;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.transition.Transition;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;
import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.seltatra.lanrovia.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import nl.psdcompany.duonavigationdrawer.views.DuoDrawerLayout;
import nl.psdcompany.duonavigationdrawer.widgets.DuoDrawerToggle;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.lanrovia.App;
import com.lanrovia.BaseGalleryActivity;
import com.lanrovia.PickImageActivity;
import com.lanrovia.album.AlbumActivity;
import com.lanrovia.albumtree.NestedImageItem;
import com.lanrovia.dialogs.AlbumInfoDialog;
import com.lanrovia.dialogs.RemoveTagsDialog;
import com.lanrovia.dialogs.SortLayoutDialog;
import com.lanrovia.dialogs.TagDialog;
import com.lanrovia.fullimage.FullImageDisplayActivity;
import com.lanrovia.maps.GoogleMapsActivity;
import seltatra.com.lanrovia.model.PhotoAlbum;
import seltatra.com.lanrovia.services.MediaScanTask;
import com.lanrovia.settings.SettingsActivity;
import com.lanrovia.utils.AppEvent;
import com.lanrovia.utils.AppLog;
import com.lanrovia.utils.AppPrefs;
import com.lanrovia.utils.MediaSharedElementCallback;
import com.lanrovia.utils.PhotoSorter;
import com.lanrovia.utils.PureUtils;
import com.lanrovia.utils.TransitionEndListener;

public class AlbumListActivity extends BaseGalleryActivity implements View.OnClickListener {

    /**
     * Simple name of the runtime class. It is the log tag and also the fragment tag under which
     * every list fragment is added and later looked up.
     */
    private final String className = this.getClass().getSimpleName();

    private Toolbar toolbar;

    private DuoDrawerLayout drawerLayout;

    /**
     * Starts at NONE, so the first showAlbums call is never skipped. It also chooses which saved
     * sort group the sort dialog receives.
     */
    private AlbumListMode currentMode = AlbumListMode.NONE;
    /**
     * Kept from onCreateOptionsMenu so the mode switches can clear and reinflate the menu. It is
     * null until the menu is first created, and each user checks for that.
     */
    private Menu optionsMenu;
    /**
     * Set from outside through setRecyclerView. onActivityReenter scrolls this list and reads its
     * view holders to restore the shared-element return.
     */
    private RecyclerView recyclerView;

    /**
     * True when the saved album view mode equals "Nested". It makes showAlbums and showTags build
     * NestedAlbumListFragment instead of AlbumListFragment.
     */
    private boolean nestedMode = false;
    /**
     * Set by getAndSet(true) when a mode switch starts and cleared at the end of its runnable.
     * While it is set, any further switch request returns at once, so a delayed switch is never
     * overlapped by another.
     */
    private volatile AtomicBoolean navigationPending = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated views use it.
        setTheme(AppPrefs.getAlbumThemeResId());

        super.onCreate(savedInstanceState);
        // Lollipop and later inflate the layout with the animated drawer, older versions a
        // different layout. The drawer code below checks each looked-up view for null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setContentView(R.layout.activity_album_list_duo);
        }else {
            setContentView(R.layout.activity_album_list);
        }
        this.emptyView = findViewById(R.id.empty_view);

        // The saved mode is compared with equals on itself, so it has to be non-null here. Any
        // value other than "Nested" means grid.
        nestedMode = AppPrefs.getAlbumViewMode().equals("Nested");

        Button askPermissionButton = (Button)findViewById(R.id.ask_permission);
        if (askPermissionButton != null){
            askPermissionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs the permission check again with a null bundle, the same value a fresh
                    // start passes.
                    checkPermissionsAndStart(null);
                }
            });
        }

        if (this.emptyView !=null)
            PureUtils.applyFonts(this.emptyView);
        this.emptyAnimationView = (LottieAnimationView)findViewById(R.id.animation_view);
        this.emptyMessageView = (TextView)findViewById(R.id.empty_title);

        // The picker flag is stored on App before setupDrawer runs, because setupDrawer reads it
        // to lock the drawer. The menu, title and back handling read it later.
        App.getInstance().setImagePicker(this.isPickIntent(getIntent()));

        // On this first call the toolbar field is still null, so the drawer toggle made inside
        // gets no toolbar.
        setupDrawer();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        checkPermissionsAndStart(savedInstanceState);
        if (this.isPickIntent(this.getIntent())){
            setTitle(getString(R.string.pick_media));
        }else{
            setTitle(getString(R.string.albums));
        }

        PureUtils.applyFonts(toolbar);

        // The drawer setup runs again now that toolbar is set, so this second toggle is built with
        // it. Click listeners are set again on the same views.
        setupDrawer();

        int currentVersion = AppPrefs.getCurrentVersionCode();

        // The what's-new list shows when the stored version code is neither -1 nor 29. It cannot
        // be cancelled, only closed with its button.
        if (currentVersion != - 1 && 29 != currentVersion) {
            new MaterialDialog.Builder(this).title("New in version: 0.999")
                    .titleColorAttr(R.attr.PureColorAccent)
                    .cancelable(false)
                    .items(R.array.whats_new)
                    .dividerColorRes(R.color.secondary_text_white_theme)
                    .positiveText("Dismiss")
                    .show();
        }
        // Runs on every start, whether or not the dialog was shown.
        AppPrefs.saveCurrentVersionCode();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        try {
            // A sticky event stays after it is posted, so a theme change made on another screen is
            // still found here when this screen resumes.
            AppEvent.ThemeChanged event = EventBus.getDefault().getStickyEvent(AppEvent.ThemeChanged.class);

            if (event != null) {
                // drawerLayout is used here without a null check. A NullPointerException from
                // anywhere in this block is caught and logged below instead of being thrown.
                if (drawerLayout.isDrawerOpen())
                    drawerLayout.closeDrawer();
                Toast.makeText(this, R.string.changing_theme, Toast.LENGTH_SHORT).show();
                EventBus.getDefault().removeStickyEvent(event); //Remove item after getting the event to prevent this from getting triggered everytime.
                // The restart runs 300 ms later on the handler, after this resume has returned.
                getHandler().postDelayed(new Runnable() {
                    public void run() {
                        restart();
                    }
                }, 300);
            }
        }catch(NullPointerException e) {
            AppLog.errorWithCause(className, e, "onPostResume");
        }
    }

    @Override
    protected void onStorageReady(boolean permissionGrantedJustNow, Bundle savedInstanceState) {
        // The first-run flag defaults to true, so a scan starts whenever it is unset or still
        // true. It is not started while a scan task exists and reports running, which keeps two
        // scans from overlapping.
        if (preferences.getBoolean(getString(R.string.pref_initialsync_pending), true)) {
            AppLog.debug(className, "Run MediaScan for first time(Maybe interrupted)");

            if (App.getInstance().getScanTask() == null || !App.getInstance().getScanTask().isScanning()) {
                // The task is stored on App before it starts, so a later check above finds it and
                // sees that it is scanning.
                MediaScanTask scanTask = new MediaScanTask(PureUtils.getAccentColor(this));
                App.getInstance().setScanTask(scanTask);
                scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

         // Right after a grant, the list is shown 250 ms later on the handler. Otherwise it is
         // shown only on a fresh start. With a saved bundle, nothing is placed here and
         // currentMode stays NONE.
         if (permissionGrantedJustNow) {
            getHandler().postDelayed(new Runnable() {
                public void run() {
                    showAlbums(false, false);
                }
            }, 250);
        }else if(savedInstanceState == null) {
            showAlbums(false, false);
        }
    }


    /**
     * With delay set, the switch is posted 300 ms later. forceShow rebuilds the fragment even when
     * albums are already shown, as after the grid or nested item changes nestedMode. Example: a
     * drawer tap calls showAlbums(true, false) 50 ms after the click, so the fragment is replaced
     * about 350 ms after the tap, unless ALBUMS is already current.
     */
    private void showAlbums(boolean delay, boolean forceShow) {
        // The drawer is closed first, even when the switch is then skipped.
        if (drawerLayout != null && drawerLayout.isDrawerOpen())
            drawerLayout.closeDrawer();

        if (currentMode == AlbumListMode.ALBUMS && !forceShow )
            return;

        // getAndSet returns the old value, so true means another switch has not finished. This
        // request is dropped and the flag stays set.
        if (navigationPending.getAndSet(true))
            return;
        // A one-slot array lets the runnable assign the event, because a local captured by an
        // inner class must be final.
        final CustomEvent[] event = new CustomEvent[1];
        final Runnable runnable = new Runnable() {
            public void run() {
                if (optionsMenu != null) {
                    //Clear the menu and create it from scratch
                    optionsMenu.clear();
                    getMenuInflater().inflate(R.menu.menu_album_list, optionsMenu);
                    updateShowHiddenItem();
                }

                // Set inside the runnable, so until it runs currentMode still reports the previous
                // list.
                currentMode = AlbumListMode.ALBUMS;
                FragmentManager fm = getSupportFragmentManager();

                AlbumListFragment fragment;
                if (nestedMode) {
                    event[0] = new CustomEvent("NestedAlbumFragment");
                    fragment = new com.lanrovia.albumtree.NestedAlbumListFragment();
                } else {
                    event[0] = new CustomEvent("AlbumListFragment");
                    fragment = new AlbumListFragment();
                }

                // Albums get empty arguments, while showTags passes "show_tags". That argument is
                // the only difference between the two uses of the same fragment classes.
                fragment.setArguments(new Bundle());
                // Any back-stack entry is popped, and the replacement is not added to the back
                // stack.
                fm.popBackStack();
                // commitAllowingStateLoss lets a delayed switch commit even if the activity's
                // state was saved in the meantime.
                fm.beginTransaction().replace(R.id.fragment_album_list, fragment, className).commitAllowingStateLoss();

                // The title follows the picker flag as it stands when the runnable runs.
                setTitle(getString(App.getInstance().isImagePicker() ? R.string.pick_media : R.string.albums));
                // Logged here, where the event is set, on the delayed and the direct path alike.
                Answers.getInstance().logCustom(event[0]);

                // Cleared last, so any request that arrives while this runnable is queued or
                // running is dropped.
                navigationPending.set(false);
            }
        };

        if (delay){
            getHandler().postDelayed(new Runnable() {
                public void run() {
                    runnable.run();
                }
            }, 300);
        }else {
            runnable.run();
        }
    }

    /**
     * Shows LibraryFragment with the group menu. Unlike the other two switches it has no force
     * option and is always posted 300 ms later.
     */
    private void showNestedGroups() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen())
            drawerLayout.closeDrawer();

        // Already showing nested groups: nothing is rebuilt, but the drawer has been closed.
        if (currentMode == AlbumListMode.NESTED)
            return;

        if (navigationPending.getAndSet(true))
            return;

        final Runnable nestedRunnable = new Runnable() {
            public void run() {
                if (optionsMenu != null) {
                    //Clear the menu and create it from scratch
                    optionsMenu.clear();
                    getMenuInflater().inflate(R.menu.menu_album_list_group, optionsMenu);
                    updateShowHiddenItem();

                }

                Answers.getInstance().logCustom(new CustomEvent("NestedGroup"));

                currentMode = AlbumListMode.NESTED;
                FragmentManager fm = getSupportFragmentManager();

                AlbumListFragment fragment;
                // LibraryFragment is held as an AlbumListFragment, so the className lookups
                // elsewhere treat it the same way, including scans and the back check.
                fragment = new com.lanrovia.albumtree.LibraryFragment();

                fragment.setArguments(new Bundle());
                fm.popBackStack();
                fm.beginTransaction().replace(R.id.fragment_album_list, fragment, className).commitAllowingStateLoss();

                // The title is always the albums string here, even in picker mode.
                setTitle(getString(R.string.albums));

                navigationPending.set(false);
            }
        };
        getHandler().postDelayed(nestedRunnable, 300);
    }


    /**
     * Tags reuse the album fragment classes and differ only by the "show_tags" argument. This
     * switch is always delayed 300 ms, and forceShow rebuilds even when tags are already shown.
     */
    private void showTags(boolean forceShow) {
        if (drawerLayout != null && drawerLayout.isDrawerOpen())
            drawerLayout.closeDrawer();

        if (currentMode == AlbumListMode.TAGS && !forceShow)
            return;

        if (navigationPending.getAndSet(true))
            return;

        getHandler().postDelayed(new Runnable() {
            public void run() {
                if (optionsMenu != null) {
                    //Clear the menu and create it from scratch
                    optionsMenu.clear();
                    // Tags use the same menu as albums, so the sort item there opens the dialog
                    // with the saved tag group.
                    getMenuInflater().inflate(R.menu.menu_album_list, optionsMenu);
                    updateShowHiddenItem();
                }

                FragmentManager fm = getSupportFragmentManager();
                AlbumListFragment fragment;
                CustomEvent event;

                if (nestedMode) {
                    event = new CustomEvent("showTags:nested");
                    fragment = new com.lanrovia.albumtree.NestedAlbumListFragment();
                } else {
                    event = new CustomEvent("showTags");
                    fragment = new AlbumListFragment();
                }
                Answers.getInstance().logCustom(event);

                // Until this runnable runs, currentMode still reports the previous list, so
                // getScreenTitle and the sort dialog see the old mode.
                currentMode = AlbumListMode.TAGS;
                Bundle args = new Bundle();
                args.putBoolean("show_tags", true);
                fragment.setArguments(args);
                fm.popBackStack();
                fm.beginTransaction().replace(R.id.fragment_album_list, fragment, className).commitAllowingStateLoss();

                navigationPending.set(false);
            }
        }, 300);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1234 with data is handled. The picked item's URI is passed back with
        // read permission, picker mode ends and the activity closes. Every result, handled or not,
        // also goes to super.
        if (resultCode == RESULT_OK){
            if (requestCode == 1234 && data != null){
                Intent result = new Intent();
                result.setData(data.getData());
                // setFlags replaces any existing flags, so the result carries only the read grant
                // for the returned URI.
                result.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                setResult(RESULT_OK, result);
                App.getInstance().setImagePicker(false);
                finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Holds the list passed in until the next call. onActivityReenter reads it.
     */
    public void setRecyclerView(RecyclerView clickedRecycler) {
        this.recyclerView = clickedRecycler;
    }

    @Override
    public void onActivityReenter(int resultCode, final Intent data) {
        AppLog.debug(className, "onActivityReenter resultcode ok? %s", resultCode == RESULT_OK);

        // Returning from the full-image screen is handled only in nested mode. A return without
        // data is checked before postponing; every branch below, including the catch, ends by
        // calling supportStartPostponedEnterTransition(), the same call the pre-draw listener makes.
        if (this.nestedMode) {
            if (data == null)
                return;
            supportPostponeEnterTransition();
            try {
                // The position reported by the full-image screen. Any exception from here on is
                // caught below, and the transition is still started.
                final int imagePosition = FullImageDisplayActivity.getPositionResult(resultCode, data);
                AppLog.debug(className, "onActivityReenter: imageposition %s", imagePosition);
                if (recyclerView != null) {
                    AppLog.debug(className, "onActivityReenter: clickedRecycler not null");

                    // With aspect ratio on and a staggered grid, the item is placed one grid size,
                    // truncated to int, from the top. Any other layout only scrolls the item into
                    // view.
                    if (AppPrefs.isUseAspectRatio() && recyclerView.getLayoutManager() != null && recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
                        StaggeredGridLayoutManager lm = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();

                        lm.scrollToPositionWithOffset(imagePosition, (int) App.getInstance().getGridSize());
                    } else {
                        recyclerView.scrollToPosition(imagePosition);
                    }

                    // The callback gets its shared view only in the pre-draw step below, once the
                    // holder for the position can be found.
                    final MediaSharedElementCallback callbacks = new MediaSharedElementCallback();
                    setExitSharedElementCallback(callbacks);

                    // The exit-transition listener is added only from Lollipop. On older versions
                    // the callback stays set after this return.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        //Drop the exit callback once the shared element transition is over
                        getWindow().getSharedElementExitTransition().addListener(new TransitionEndListener() {

                            // The listener removes itself and clears the callback, so they apply
                            // to this one return only. Both the end and the cancel of the
                            // transition lead here.
                            @TargetApi(21)
                            private void onTransitionFinished() {
                                getWindow().getSharedElementExitTransition().removeListener(this);
                                AlbumListActivity.this.setExitSharedElementCallback((SharedElementCallback)null);
                            }

                            @Override
                            public void onTransitionEnd(Transition transition) {
                                onTransitionFinished();
                            }

                            @Override
                            public void onTransitionCancel(Transition transition) {
                                onTransitionFinished();
                            }
                        });
                    }
                    AppLog.debug(className, "onActivityReenter: clickedRecycler attached to window %s",recyclerView.isAttachedToWindow());

                    // A detached list produces no pre-draw call, so in that case the transition is
                    // started at once instead of waiting.
                    if (recyclerView.isAttachedToWindow()) {
                        recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                // Removed first so it runs for the next frame only.
                                recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);

                                // The holder is looked up at pre-draw, after the scroll above. If
                                // it is null or of another type, no shared view is set, but the
                                // transition still resumes.
                                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(imagePosition);

                                if (holder instanceof NestedImageItem.NestedImageViewHolder) {
                                    NestedImageItem.NestedImageViewHolder cvh = (NestedImageItem.NestedImageViewHolder) holder;
                                    callbacks.setSharedViews(cvh.image);
                                }

                                //Resume the postponed transition
                                AlbumListActivity.this.supportStartPostponedEnterTransition();
                                // Returning true lets this frame draw.
                                return true;
                            }
                        });
                    } else {
                        supportStartPostponedEnterTransition();
                    }
                } else {
                    supportStartPostponedEnterTransition();
                }
            } catch (Exception e) {
                AppLog.errorWithCause(className, e, "onActivityReenter");
                supportStartPostponedEnterTransition();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In picker mode nothing is inflated here. The empty menu is still stored, and a later
        // mode switch inflates into it.
        if (!App.getInstance().isImagePicker()  ){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getMenuInflater().inflate(R.menu.menu_album_list, menu);
            }else{
                getMenuInflater().inflate(R.menu.menu_album_list_settings, menu);
            }

        }
        this.optionsMenu = menu;
        updateShowHiddenItem();

        // Returning true makes the menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        // numCols stays 0 when no fragment is found under the tag or the fragment is not an
        // AlbumListFragment.
        if (id == R.id.sort_options) {
            Fragment frag;
            int numCols = 0;
            if ((frag = getSupportFragmentManager().findFragmentByTag(className)) != null) {
                if (frag instanceof AlbumListFragment) {
                    numCols =  ((AlbumListFragment)frag).getSpanCount();
                }
            }

            // The saved group depends on the mode. In NONE, before any list is shown,
            // DateDescending is passed.
            PhotoSorter.SortOrder savedGroup;
            if (currentMode == AlbumListMode.TAGS){
                savedGroup = AppPrefs.getTagListGroup();

            }else  if (currentMode == AlbumListMode.ALBUMS){
                savedGroup = AppPrefs.getAlbumListGroup();
            }else if (currentMode == AlbumListMode.NESTED){
                savedGroup = AppPrefs.getNestedListGroup();
            }
            else{
                savedGroup = PhotoSorter.SortOrder.DateDescending;
            }

            new SortLayoutDialog().show(this, numCols, savedGroup, currentMode, null);
            return true;
        }else if (id == R.id.open_camera){
            PureUtils.openCamera(this);
            return true;
        }

        else if (id == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }else if (id == R.id.use_grid){
            Answers.getInstance().logCustom(new CustomEvent("Using Grid"));
            // The mode is saved and the list rebuilt with force, keeping its kind: tags stay tags,
            // and anything else, nested groups included, becomes albums. This branch does not
            // return true, so the item also goes to super.
            AppPrefs.setAlbumViewMode("Grid");
            this.nestedMode = false;
            if (this.currentMode == AlbumListMode.TAGS)
                showTags(true);
            else
                showAlbums(false,  true);
        }else if (id == R.id.use_nested){
            Answers.getInstance().logCustom(new CustomEvent("Prefer Nested"));
            // Same path as the grid item, with nested mode saved and set.
            AppPrefs.setAlbumViewMode("Nested");
            this.nestedMode = true;

            if (this.currentMode == AlbumListMode.TAGS)
                showTags(true);
            else
                showAlbums(false, true);

        }else if (id == R.id.edit_tags){
            Answers.getInstance().logCustom(new CustomEvent("Edit Tags"));
            // Entries whose path is "untagged", in any letter case, are left out. If none remain,
            // edit and delete only show a no-tags toast.
            Collection<PhotoAlbum> groupAlbums = App.getInstance().groupAlbums(false);
            List<PhotoAlbum> taggedAlbums = new ArrayList<>();
            for (PhotoAlbum p : groupAlbums){
                if (!p.getPath().equalsIgnoreCase("untagged")){
                    taggedAlbums.add(p);
                }
            }
            final boolean empty = taggedAlbums.isEmpty();
            // autoDismiss is off, so each button decides whether to close the dialog. Add always
            // dismisses, delete dismisses after opening the remove dialog, and edit never does.
            final MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(R.string.select_action_to_perform)
                    .titleGravity(GravityEnum.CENTER)
                    .stackingBehavior(StackingBehavior.ALWAYS)
                    .autoDismiss(false)
                    .negativeText(R.string.edit_existing_tags)
                    .onNegative( new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick( MaterialDialog dialog,  DialogAction action) {
                            if (empty){
                                Toast.makeText(AlbumListActivity.this, R.string.no_tags_to_modify, Toast.LENGTH_SHORT).show();
                            }else {
                                Toast.makeText(AlbumListActivity.this,"Coming soon...", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).positiveText(R.string.add_new_tag).onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick( MaterialDialog dialog, DialogAction action) {
                                    dialog.dismiss();
                                    new TagDialog().show(AlbumListActivity.this, null, true);
                                }
                            })
                    .neutralText(R.string.delete_existing_tags)
                    .onNeutral( new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick( MaterialDialog dialog,  DialogAction action) {
                            if (empty){
                                Toast.makeText(AlbumListActivity.this, R.string.no_tags_to_modify, Toast.LENGTH_SHORT).show();
                            }else {
                                // When tags are also written to media, ensureSdCardAccess is
                                // checked first. A true result returns here, leaving this dialog
                                // open and opening no remove dialog.
                                if (AppPrefs.isAddTagsMedia()) {
                                    if (ensureSdCardAccess(null))
                                        return;
                                }
                                // When the remove dialog closes, the current list fragment, if
                                // any, is told to scan its directories again.
                                new RemoveTagsDialog().show(AlbumListActivity.this, null, null, new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface ignore) {
                                        Fragment frag;
                                        if ((frag = getSupportFragmentManager().findFragmentByTag(className)) != null) {
                                            if (frag instanceof AlbumListFragment) {
                                                ((AlbumListFragment)frag).scanDirectories();
                                            }
                                        }
                                    }
                                }, null);
                                dialog.dismiss();
                            }
                        }
                    })
                    .build();

            // The buttons are styled when the dialog is shown, once its views exist.
            dialog.setOnShowListener(new DialogInterface.OnShowListener(){
                @Override
                public void onShow(final DialogInterface dialogInterface) {
                    PureUtils.styleMaterialButtons(AlbumListActivity.this, dialog);
                }
            });
            dialog.show();

        }else if (id == R.id.show_hidden){
            // Works as a toggle: hidden items are hidden only when both preferences are on, and
            // otherwise both are turned on. If fingerprint use is on and the user is not yet
            // authenticated, the change waits for the prompt. It is applied, and the check mark
            // set, only if isAuthenticated then reports true.
            if (AppPrefs.isShowHiddenDirectories() &&   AppPrefs.isShowHiddenAlbums()){

                if (AppPrefs.isUseFingerprint() && !isAuthenticated()){
                    PureUtils.authenticateFingerprint(new Runnable() {
                        @Override
                        public void run() {
                            if (isAuthenticated()){
                                hideHiddenFiles();
                                item.setChecked(false);
                            }
                        }
                    }, AlbumListActivity.this ,getHandler());
                }else{
                    hideHiddenFiles();
                    item.setChecked(false);
                }
            }else{
                if (AppPrefs.isUseFingerprint() && !isAuthenticated() ){
                    PureUtils.authenticateFingerprint(new Runnable() {
                        @Override
                        public void run() {
                            if (isAuthenticated()){
                                showHiddenFiles();
                                item.setChecked(true);
                            }
                        }
                    }, AlbumListActivity.this ,getHandler());
                }else{
                    showHiddenFiles();
                    item.setChecked(true);
                }
            }

        }else if (id == R.id.rescan_directories){
            // Passes the request to the current list. Nothing happens if no AlbumListFragment is
            // under the tag.
            Fragment frag;
            if ((frag = getSupportFragmentManager().findFragmentByTag(className)) != null) {
                if (frag instanceof AlbumListFragment) {
                    ((AlbumListFragment)frag).scanDirectories();
                }
            }
        }

        // Sort, camera and settings return true above. Every other item, handled or not, also
        // reaches super.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The item is checked when either preference is on, but the show_hidden handler hides only
     * when both are on. With exactly one on, the item shows as checked, and a tap turns both on.
     */
    private void updateShowHiddenItem() {
        if (optionsMenu != null) {
            MenuItem showHiddenMenuItem = optionsMenu.findItem(R.id.show_hidden);
            if (showHiddenMenuItem != null) {
                if (AppPrefs.isShowHiddenDirectories() || AppPrefs.isShowHiddenAlbums()) {
                    showHiddenMenuItem.setChecked(true);
                } else {
                    showHiddenMenuItem.setChecked(false);
                }
            }
        }
    }

    /**
     * Both preferences are saved before the current fragment, if any, starts its media scan.
     */
    private void showHiddenFiles() {
        AppPrefs.setShowHiddenDirectories(true);
        AppPrefs.setShowHiddenAlbums(true);
        Fragment frag;
        if ((frag = getSupportFragmentManager().findFragmentByTag(className)) != null) {
            if (frag instanceof AlbumListFragment) {
                ((AlbumListFragment)frag).startMediaScan();
            }
        }
    }

    /**
     * The mirror of showHiddenFiles: both preferences are cleared before the scan starts.
     */
    private void hideHiddenFiles() {
        AppPrefs.setShowHiddenDirectories(false);
        AppPrefs.setShowHiddenAlbums(false);
        Fragment frag;
        if ((frag = getSupportFragmentManager().findFragmentByTag(className)) != null) {
            if (frag instanceof AlbumListFragment) {
                ((AlbumListFragment)frag).startMediaScan();
            }
        }
    }

    /**
     * A fragment can hold the user here: when shouldKeepScan returns true, back does nothing.
     * Otherwise picker mode is ended, or App is reset when not picking, and the activity finishes.
     * super is never called, so the fragment back stack is never popped by back.
     */
    @Override
    public void onBackPressed() {
        Fragment frag;
        if ((frag = getSupportFragmentManager().findFragmentByTag(className)) != null) {
            if (frag instanceof AlbumListFragment) {
                if (((AlbumListFragment) frag).shouldKeepScan())
                    return;
            }
        }
        if (App.getInstance().isImagePicker()){
            App.getInstance().setImagePicker(false);
        }else{
            App.getInstance().reset();
        }
        finish();

    }

    /**
     * Every view is null-checked before use, so a layout without some of them is still set up.
     * Fonts are applied to each drawer part that exists.
     */
    private void setupDrawer() {

        ViewGroup headerLayout = (ViewGroup) findViewById(R.id.header_view);
        if (headerLayout != null){
            PureUtils.applyFonts(headerLayout);
        }

        ViewGroup footerLayout = (ViewGroup) findViewById(R.id.footer_layout);
        if (footerLayout != null){
            PureUtils.applyFonts(footerLayout);
        }

        ViewGroup optionsLayout =(ViewGroup) findViewById(R.id.left_drawer_options);
        if (optionsLayout != null) {
            PureUtils.applyFonts(optionsLayout);
        }

        drawerLayout = (DuoDrawerLayout) findViewById(R.id.drawer);

        if (drawerLayout != null) {

            // The toggle is created in both modes but only attached outside picker mode. In picker
            // mode the drawer is locked closed.
            final DuoDrawerToggle drawerToggle = new DuoDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            if (App.getInstance().isImagePicker()){
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }else {
                drawerLayout.setDrawerListener(drawerToggle);
                drawerToggle.syncState();
            }

            // The drawer entries use this activity as their click listener, so taps go to onClick
            // below.
            View albumsView = drawerLayout.findViewById(R.id.albums_drawer);
            if (albumsView != null) {
                PureUtils.applyFonts(albumsView);
                albumsView.setOnClickListener(this);
            }

            View nestedGroups = drawerLayout.findViewById(R.id.nested_groups_drawer);
            if (nestedGroups != null) {
                PureUtils.applyFonts(nestedGroups);

                nestedGroups.setOnClickListener(this);
            }

            View timeline = drawerLayout.findViewById(R.id.timeline);
            if (timeline != null) {
                PureUtils.applyFonts(timeline);
                timeline.setOnClickListener(this);
            }

            View mapDrawer = drawerLayout.findViewById(R.id.map_drawer);
            if (mapDrawer != null) {
                PureUtils.applyFonts(mapDrawer);
                mapDrawer.setOnClickListener(this);
            }

            View settings =  drawerLayout.findViewById(R.id.settings);
            if (settings != null){
                PureUtils.applyFonts(settings);
                settings.setOnClickListener(this);
            }

            View tagsDrawer = drawerLayout.findViewById((R.id.tags_drawer));
            if (tagsDrawer != null){
                PureUtils.applyFonts(tagsDrawer);
                tagsDrawer.setOnClickListener(this);
            }

            View favorites =  drawerLayout.findViewById(R.id.favorites);
            if (favorites != null){
                PureUtils.applyFonts(favorites);
                favorites.setOnClickListener(this);
            }

            ImageView drawerHeaderImage = (ImageView) drawerLayout.findViewById(R.id.left_header_image);
            if (drawerHeaderImage != null) {
                drawerHeaderImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Confirming opens PickImageActivity. The image picked there comes back
                        // through the UriEvent handler below.
                        final MaterialDialog backgroundDialog = new MaterialDialog.Builder(AlbumListActivity.this).title(R.string.background_change_message).positiveText(R.string.positive_yes).onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction action) {
                                startActivity(new Intent(AlbumListActivity.this, PickImageActivity.class));
                            }
                        }).negativeText(R.string.cancel).build();
                        backgroundDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(final DialogInterface dialog) {
                                PureUtils.styleMaterialButtons(AlbumListActivity.this, backgroundDialog);
                                PureUtils.applyFonts(backgroundDialog.getView());
                            }
                        });
                        backgroundDialog.show();
                    }
                });

                String drawerUri = preferences.getString(getString(R.string.pref_drawer_background), "");

                // An empty saved URI loads the bundled header at full opacity. A saved URI is
                // loaded with a signature made from the current time and no disk cache, so the
                // image is read again on each setup, and it is dimmed to 0.85.
                if (TextUtils.isEmpty(drawerUri)) {
                    Glide.with(this).load(Integer.valueOf(R.drawable.nav_menu_header_bg)).apply(new RequestOptions().fitCenter()).into(drawerHeaderImage);
                    drawerHeaderImage.setAlpha(1.0f);
                } else {
                    RequestOptions requestOptions = new RequestOptions().signature( new MediaStoreSignature("", System.currentTimeMillis(), 0)).fitCenter().diskCacheStrategy(DiskCacheStrategy.NONE);
                    Glide.with(this).load(drawerUri).apply(requestOptions).into(drawerHeaderImage);
                    drawerHeaderImage.setAlpha(0.85f);
                }
            }

            TextView headerTitle = (TextView) findViewById(R.id.duo_view_header_text_title);
            TextView headerText = (TextView) findViewById(R.id.duo_view_header_text_sub_title);

            if (headerTitle != null){
                PureUtils.applyFonts(headerTitle);
            }

            if (headerText != null){
                PureUtils.applyFonts(headerText);
                // The subtitle shows the app's version name as reported by PureUtils.
                headerText.setText(String.format("Version - %s", PureUtils.getAppVersionName(this)));
            }

            Button donate = (Button) findViewById(R.id.duo_view_footer_text);
            if (donate != null){
                PureUtils.applyFonts(donate);
            }
        }
    }

    /**
     * Uses the same time-based signature as setupDrawer, so the newly picked URI is loaded fresh.
     * Sticky, so an event sent while this screen is paused behind the picker arrives on resume;
     * it is removed once handled. Delivered through the main queue, so a delivery at registration
     * in onCreate runs after the drawer is set up.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AppEvent.UriEvent event ) {
        // Removed before any view work, so the event is not delivered again even if the header
        // view is missing.
        EventBus.getDefault().removeStickyEvent(event);
        ImageView drawerHeaderImage = (ImageView) drawerLayout.findViewById(R.id.left_header_image);

        if (drawerHeaderImage != null) {
            Answers.getInstance().logCustom(new CustomEvent("Header image set"));
            RequestOptions requestOptions = new RequestOptions().signature( new MediaStoreSignature("", System.currentTimeMillis(), 0)).fitCenter().diskCacheStrategy(DiskCacheStrategy.NONE);
            // Only the image is replaced. Its alpha stays as setupDrawer last set it.
            Glide.with(this).load(event.getUri()).apply(requestOptions).into(drawerHeaderImage);
        }
    }

    /**
     * Uses the default thread mode, so it runs on whichever thread posted the event.
     */
    @Subscribe
    public void onMessageEvent(AppEvent.PhotoClick event ) {
        AppLog.debug(className, "EventMessage.ShowAlbumInfo ");

        // The dialog object is created here and no reference to it is kept.
        new  AlbumInfoDialog(event.getAlbum(), this);
    }

    @Override
    public void onClick(View v) {
        // Each entry runs 50 ms after the click on the handler. For albums, nested groups and tags
        // the switch adds its own 300 ms, so the list changes about 350 ms after the tap. A tap on
        // the list already shown only closes the drawer.
        switch (v.getId()){
            case R.id.favorites:
                getHandler().postDelayed(new Runnable() {
                    public void run() {
                        Intent intent = new Intent(AlbumListActivity.this, AlbumActivity.class);
                        // Favorites and timeline both open AlbumActivity, told apart by a boolean
                        // extra.
                        intent.putExtra("Favorites", true);
                        AlbumListActivity.this.startActivity(intent);
                    }
                },  50);
                break;
            case R.id.settings:
                getHandler().postDelayed(new Runnable() {
                    public void run() {
                        startActivity(new Intent(AlbumListActivity.this, SettingsActivity.class));
                    }
                },  50);

                break;
            case R.id.timeline:
                getHandler().postDelayed(new Runnable() {
                    public void run() {
                        Intent intent = new Intent(AlbumListActivity.this, AlbumActivity.class);
                        intent.putExtra("Timeline", true);
                        AlbumListActivity.this.startActivity(intent);
                    }
                },  50);

                break;
            case R.id.nested_groups_drawer:
                getHandler().postDelayed(new Runnable() {
                    public void run() {
                        showNestedGroups();
                    }
                },  50);

                break;
            case R.id.albums_drawer:
                getHandler().postDelayed(new Runnable() {
                    public void run() {
                        showAlbums(true, false);
                    }
                },50);

                break;
            case R.id.tags_drawer:
                getHandler().postDelayed(new Runnable() {
                    public void run() {
                        showTags(false);
                    }
                }, 50);

                break;
            case R.id.map_drawer:
                getHandler().postDelayed(new Runnable() {
                    public void run() {
                        startActivity(new Intent(AlbumListActivity.this, GoogleMapsActivity.class));
                    }
                },  50);

                break;
            default:
                break;
        }
    }

    private boolean isPickIntent(Intent intent){
        // equalsIgnoreCase is called on the constant, so a null action just gives false and such
        // an intent is not treated as a pick.
        return Intent.ACTION_PICK.equalsIgnoreCase(intent.getAction()) || Intent.ACTION_GET_CONTENT.equalsIgnoreCase(intent.getAction());
    }

    @Override
    public String getScreenTitle() {
        // In tags mode a fixed screen name is returned. All other modes use the base class's name.
        if (currentMode == AlbumListMode.TAGS) {
            return "show_tags";
        }else{
            return super.getScreenTitle();
        }
    }

}
