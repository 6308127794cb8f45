package com.lanrovia.album;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.seltatra.lanrovia.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.SelectableAdapter;
import com.lanrovia.App;
import com.lanrovia.BaseGalleryActivity;
import com.lanrovia.fullimage.FullImageDisplayActivity;
import com.lanrovia.utils.AppEvent;
import com.lanrovia.utils.AppLog;
import com.lanrovia.utils.AppPrefs;
import com.lanrovia.utils.PhotoSorter;
import com.lanrovia.utils.PureStaggeredManager;
import com.lanrovia.utils.PureUtils;
import seltatra.com.lanrovia.model.AlbumHeader;
import seltatra.com.lanrovia.model.Photo;
import seltatra.com.lanrovia.model.PhotoAlbum;
import seltatra.com.lanrovia.services.RunnableTask;

/**
 * The photo grid of AlbumActivity: one ImageItem per photo, under HeaderItem month headers when
 * the album is sorted by date groups, in the album's saved order and columns. The album comes from
 * the "album" and "albumFilter" arguments, found as FullImageDisplayActivity finds it from the same
 * extras, so the grid and the viewer list the same photos in the same order. A long press starts a
 * selection whose action mode shares, deletes, copies or moves the selected photos.
 */
public class AlbumFragment extends Fragment implements FlexibleAdapter.OnUpdateListener,
        FlexibleAdapter.OnFilterListener, FlexibleAdapter.OnItemClickListener,
        FlexibleAdapter.OnItemLongClickListener, ActionMode.Callback {

    protected final String tag = getClass().getSimpleName();
    /**
     * Made with the fragment, because refresh can be called from the activity's events before the
     * view exists.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PhotoAlbum album;
    private RecyclerView recyclerView;
    private PureFastScroller fastScroller;
    private View emptyView;
    /**
     * One container from the layout holds the sticky header of every adapter built here.
     */
    private ViewGroup stickyHeaderContainer;
    private PureFlexibleAdapter adapter;
    private ActionMode actionMode;
    /**
     * The selection waiting for the album chooser of copy or move.
     */
    private List<Photo> transferPhotos;
    private MaterialDialog folderDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.album_grid);
        fastScroller = (PureFastScroller) view.findViewById(R.id.fast_scroller);
        emptyView = view.findViewById(R.id.empty_view_album);
        stickyHeaderContainer = (ViewGroup) view.findViewById(R.id.sticky_header_container);
        PureUtils.applyFonts(view);

        loadAlbum();
        // As in the viewer, an album that cannot be found closes the screen.
        if (album == null) {
            Toast.makeText(getActivity(), "Oops, something went wrong!!", Toast.LENGTH_LONG).show();
            getActivity().finish();
            return view;
        }
        restoreAlbumFilter();
        ((AlbumActivity) getActivity()).setClickedRecycler(recyclerView);
        setupColumns();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    public PhotoAlbum getAlbum() {
        return album;
    }

    /**
     * The branches follow FullImageDisplayActivity.loadAlbum for the same extras: Timeline (every
     * album's photos, in album order), Favorites, a tag album for "show_tags", else the album with
     * the path, then the database, then App's selected album. Timeline and Favorites are built
     * afresh here, and the result becomes App's selected album, which the viewer's Timeline and
     * Favorites branches take first.
     */
    private void loadAlbum() {
        String albumName = getArguments().getString("album");
        String albumFilter = getArguments().getString("albumFilter");
        PhotoAlbum selectedAlbum = null;

        if ("Timeline".equalsIgnoreCase(albumFilter)) {
            selectedAlbum = new PhotoAlbum();
            selectedAlbum.setTitle(getString(R.string.timeline));
            selectedAlbum.setPath("Timeline");
            for (PhotoAlbum pa : App.getInstance().getAlbums()) {
                selectedAlbum.getPhotos().addAll(pa.getPhotos());
            }
        } else if ("Favorites".equalsIgnoreCase(albumFilter)) {
            selectedAlbum = App.getInstance().getFavoritesAlbum(true);
        } else if ("show_tags".equalsIgnoreCase(albumFilter)) {
            for (PhotoAlbum pa : App.getInstance().groupAlbums(false)) {
                if (pa.getPath().equals(albumName)) {
                    selectedAlbum = pa;
                    break;
                }
            }
        } else {
            for (PhotoAlbum pa : App.getInstance().getAlbums()) {
                if (pa.getPath().equals(albumName)) {
                    selectedAlbum = pa;
                }
            }
            if (selectedAlbum == null) {
                selectedAlbum = App.getInstance().getMediaLoader().getAlbumByPath(albumName, true);
            }
            if (selectedAlbum == null) {
                selectedAlbum = App.getInstance().getSelectedAlbum();
            }
        }
        album = selectedAlbum;
        App.getInstance().setSelectedAlbum(album);
    }

    /**
     * FilterDialog stores an applied tag filter for the album (TAG_EXCLUSIVE appended for "all
     * of"), and its Clear stores none. Opening the album puts that filter back into App, or App's
     * default filter, which every photo passes.
     */
    private void restoreAlbumFilter() {
        Set<String> tags = AppPrefs.getAlbumTags(album);
        if (tags.isEmpty()) {
            App.getInstance().resetToDefaults();
        } else {
            boolean exclusive = tags.remove(App.GroupMode.TAG_EXCLUSIVE.name());
            App.getInstance().setGroupMode(exclusive ? App.GroupMode.TAG_EXCLUSIVE : App.GroupMode.TAG);
            App.getInstance().setMediaTypes(tags);
        }
    }

    /**
     * Sorts the album by its saved order and builds a new adapter. The group orders put the photos
     * under month headers; then the cells are squares in a grid, as ImageItem sizes them. Without
     * headers, aspect-ratio cells get the staggered layout.
     */
    private void setupColumns() {
        // The old selection belongs to the old adapter.
        if (actionMode != null) {
            actionMode.finish();
        }
        album.refresh(false);
        getActivity().setTitle(album.getTitle());

        PhotoSorter.SortOrder sortOrder = AppPrefs.getAlbumSort(album);
        boolean grouped = sortOrder == PhotoSorter.SortOrder.GroupDateDescending || sortOrder == PhotoSorter.SortOrder.GroupDateAscending;
        final int spanCount = AppPrefs.getAlbumColumns(album);
        float columnWidth = getResources().getDisplayMetrics().widthPixels / spanCount;
        BaseGalleryActivity activity = (BaseGalleryActivity) getActivity();

        // Each heading keeps its photos in album order, and the headings are sorted the same way
        // as the photos, so the grouped grid lists album.getPhotos() in order, as the viewer's
        // returned position expects. Every photo keeps its month header, which the fast
        // scroller's bubble names; only the group orders show the headers.
        List<AlbumHeader> headers = new ArrayList<>(album.getPhotosByHeading().keySet());
        PhotoSorter.sortGroups(headers, sortOrder, album);
        int color = PureUtils.getPrimaryColor(activity);
        List<Photo> photos = new ArrayList<>();
        Map<Photo, HeaderItem> months = new IdentityHashMap<>();
        for (AlbumHeader header : headers) {
            HeaderItem headerItem = new HeaderItem(header, color);
            for (Photo photo : album.getPhotosByHeading().get(header)) {
                photos.add(photo);
                months.put(photo, headerItem);
            }
        }
        List<ImageItem> items = new ArrayList<>();
        for (Photo photo : grouped ? photos : album.getPhotos()) {
            items.add(new ImageItem(photo, columnWidth, activity, album, months.get(photo)));
        }

        if (AppPrefs.isUseAspectRatio() && !grouped) {
            recyclerView.setLayoutManager(new PureStaggeredManager(spanCount, StaggeredGridLayoutManager.VERTICAL, activity));
        } else {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, spanCount);
            // Headers ask for the whole row, photos for one cell.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return adapter.getItem(position).getSpanSize(spanCount, position);
                }
            });
            recyclerView.setLayoutManager(gridLayoutManager);
        }

        adapter = new PureFlexibleAdapter(items, this, true);
        recyclerView.setAdapter(adapter);
        adapter.setFastScroller(fastScroller);
        if (grouped) {
            adapter.setDisplayHeadersAtStartUp(true).setStickyHeaders(true, stickyHeaderContainer);
        }
        applyFilter();
    }

    /**
     * Filters the grid through the activity's matches, which ImageItem.filter asks. The filter
     * text names App's filter mode and selection, so the adapter sees a new filter whenever they
     * change; after filtering it numbers the headers for ImageItem.
     */
    public void applyFilter() {
        adapter.setFilter(App.getInstance().getGroupMode().name() + App.getInstance().getMediaTypes());
        adapter.filterItems();
    }

    /**
     * Reloads the library on the calling thread, a background one for the events, then finds the
     * album again and rebuilds the grid on the main thread.
     */
    public synchronized void refresh() {
        App.getInstance().reloadAlbums();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) {
                    return;
                }
                // The old album, still App's selected one, is no fallback after the reload.
                App.getInstance().setSelectedAlbum(null);
                loadAlbum();
                // The album is gone, e.g. its folder was excluded.
                if (album == null) {
                    getActivity().finish();
                    return;
                }
                setupColumns();
            }
        });
    }

    /**
     * The viewer returns the index of its last photo in the album's photos that pass the filter,
     * which are the grid's photos in grid order; headers are skipped to find its adapter position.
     * -1 when there is no position.
     */
    public int getReenterPosition(int resultCode, Intent data) {
        int photoIndex = FullImageDisplayActivity.getPositionResult(resultCode, data);
        List items = adapter.getCurrentItems();
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof ImageItem && count++ == photoIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Back first closes an open selection.
     */
    public boolean handleBack() {
        if (actionMode != null) {
            actionMode.finish();
            return true;
        }
        return false;
    }

    /**
     * New photos, as from a scan or a copy, and changed or gone ones.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(AppEvent.PhotosLoaded event) {
        refresh();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(AppEvent.PhotosUpdated event) {
        refresh();
    }

    /**
     * SortLayoutDialog's Apply: the order and columns are read again from AppPrefs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AppEvent.SortLayoutChanged event) {
        if (getView() != null) {
            setupColumns();
        }
    }

    @Override
    public void onUpdateEmptyView(int size) {
        emptyView.setVisibility(size > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onUpdateFilterView(int size) {
        onUpdateEmptyView(size);
    }

    /**
     * While a selection is open a tap adds or removes the photo; otherwise ImageItem opens it.
     */
    @Override
    public boolean onItemClick(View view, int position) {
        if (actionMode != null) {
            toggleSelection(position);
            return true;
        }
        return false;
    }

    /**
     * A long press starts the selection with this photo. The picker returns a single photo, so it
     * has none.
     */
    @Override
    public void onItemLongClick(int position) {
        if (App.getInstance().isImagePicker()) {
            return;
        }
        if (actionMode == null) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
        }
        toggleSelection(position);
    }

    private void toggleSelection(int position) {
        adapter.toggleSelection(position);
        // ImageItem shows its activated overlay from the adapter's selection when bound.
        adapter.notifyItemChanged(position);
        int count = adapter.getSelectedItemCount();
        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count));
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_album_selection, menu);
        adapter.setMode(SelectableAdapter.Mode.MULTI);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    /**
     * Every action takes the selected photos and closes the selection. Photos on removable
     * storage first need a tree grant; asking for it stops delete, copy and move.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        final List<Photo> photos = PureUtils.getSelectedMediaItems(adapter);
        BaseGalleryActivity activity = (BaseGalleryActivity) getActivity();
        switch (item.getItemId()) {
            case R.id.share_selected:
                PureUtils.shareMediaItems(activity, photos);
                break;
            case R.id.delete_selected:
                if (activity.ensureSdCardAccess(photos)) {
                    break;
                }
                final PhotoAlbum fromAlbum = album;
                // Files and rows go on the thread pool; the refresh reloads every list.
                new RunnableTask(new Runnable() {
                    @Override
                    public void run() {
                        PureUtils.deleteMediaItems(photos, fromAlbum);
                        EventBus.getDefault().post(new AppEvent.RefreshRequested());
                    }
                }, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case R.id.copy_selected:
            case R.id.move_selected:
                if (activity.ensureSdCardAccess(photos)) {
                    break;
                }
                boolean copy = item.getItemId() == R.id.copy_selected;
                transferPhotos = photos;
                // A read-only chooser: a tap calls the activity's onFolderSelected with copy.
                folderDialog = PureUtils.showIncludedFoldersDialog(activity,
                        getString(copy ? R.string.copy_to_album : R.string.move_to_album), false, copy);
                break;
            default:
                return false;
        }
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        List<Integer> selected = adapter.getSelectedPositions();
        adapter.setMode(SelectableAdapter.Mode.IDLE);
        adapter.clearSelection();
        // Clearing only toggles the holders' activated state; rebinding the cells hides the
        // overlays ImageItem shows.
        for (int position : selected) {
            adapter.notifyItemChanged(position);
        }
        actionMode = null;
    }

    /**
     * The album picked in the chooser; the transfer posts PhotosLoaded and PhotosUpdated, which
     * refresh the grid.
     */
    public void onFolderSelected(PhotoAlbum target, boolean copy) {
        if (folderDialog != null) {
            folderDialog.dismiss();
        }
        PureUtils.transferToAlbum(transferPhotos, target, copy, null);
    }
}
