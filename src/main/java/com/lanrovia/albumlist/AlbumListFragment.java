/*
 * Shows the app's albums, or its tag groups when showTags is set, as a grid of AlbumItem cells,
 * and keeps the grid in step with media scans through the default EventBus. onCreateView picks the
 * album list from App. After the first layout and a further 500 ms, setupColumns sorts that list,
 * sizes the columns and installs a fresh adapter. A swipe or a pending LibraryChanged event runs
 * scanDirectories, which scans album folders in the background and posts RefreshRequested. Its
 * handler reloads and sorts on a background thread and then swaps the adapter's data on the main
 * thread.
 */
package com.lanrovia.albumlist;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.seltatra.lanrovia.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import eu.davidea.fastscroller.FastScroller;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration;
import com.lanrovia.App;
import com.lanrovia.BaseGalleryActivity;
import com.lanrovia.album.PureFlexibleAdapter;
import seltatra.com.lanrovia.services.MediaScanTask;
import seltatra.com.lanrovia.services.RunnableTask;
import com.lanrovia.utils.AppEvent;
import com.lanrovia.utils.AppLog;
import com.lanrovia.utils.AppPrefs;
import com.lanrovia.utils.MediaScanner;
import com.lanrovia.utils.PhotoSorter;
import com.lanrovia.utils.PureUtils;
import seltatra.com.lanrovia.model.Photo;
import seltatra.com.lanrovia.model.PhotoAlbum;

public class AlbumListFragment extends Fragment implements FlexibleAdapter.OnUpdateListener {

	protected final String tag = getClass().getSimpleName();
	/**
	 * Main-thread handler created in onCreateView; used to delay the first setup, time out the
	 * refresh spinner and apply refreshed data on the UI thread.
	 */
	protected Handler handler;

	/**
	 * Static, so every instance of this fragment shares it; reloads replace the list whole rather
	 * than clearing it.
	 */
	protected static List<PhotoAlbum> albums = new ArrayList<>();
	protected View emptyView;
	protected LottieAnimationView scanAnimation;
	protected RecyclerView recyclerView;
	protected SwipeRefreshLayout refreshLayout;
	protected FlexibleAdapter adapter;
	protected FastScroller fastScroller;
	protected FlexibleItemDecoration itemDecoration;
	/**
	 * Zero means not yet chosen: setupColumns then reads it from preferences and falls back to 2
	 * if that is also zero.
	 */
	protected int spanCount;
	/**
	 * Pixel width of one column, passed to each AlbumItem as its cover size.
	 */
	protected float columnWidth;
	protected boolean showTags;
	protected TextView emptyTitle;

	/**
	 * Stops the spinner; it is posted 200000 ms (200 s) after a scan starts as a time limit, and
	 * run directly once refreshed data is applied.
	 */
	protected Runnable hideRefreshRunnable = new Runnable() {
		public void run() {
			if (refreshLayout != null && refreshLayout.isRefreshing()) {
				refreshLayout.setRefreshing(false);
			}
		}
	};
	/**
	 * Null until setupColumns fills it from the album-list preference; SortLayoutChanged sets it
	 * back to null.
	 */
	protected PhotoSorter.SortOrder listGroup;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.debug(tag, "oncreateview savedinstance null:%s", savedInstanceState == null);
		View view = inflater.inflate(R.layout.fragment_album_list, container, false);

		recyclerView = (RecyclerView) view.findViewById(R.id.album_list);
		fastScroller = (FastScroller) view.findViewById(R.id.fast_scroller);
		emptyView = view.findViewById(R.id.empty_view_mediascan);
		PureUtils.applyFonts(view);
		scanAnimation = view.findViewById(R.id.animation_view_scan);
		emptyTitle = view.findViewById(R.id.empty_title_scan);

		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.album_list_refresh);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				AppLog.debug(tag, "onRefresh");
				scanDirectories();
			}
		});
		// A pull of 100 triggers a refresh; when pull-to-refresh is disabled the distance is
		// raised to 999999 so it is effectively never reached.
		refreshLayout.setDistanceToTriggerSync(100);

		refreshLayout.setColorSchemeResources(
				android.R.color.holo_blue_bright, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);


		if (AppPrefs.isPullToRefreshDisabled()) {
			refreshLayout.setDistanceToTriggerSync(999999);
		}

		handler = new Handler(Looper.getMainLooper());

		// Registering only when not yet registered keeps EventBus from throwing on a second
		// register of the same subscriber.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		if (getArguments() != null) {
			showTags = getArguments().getBoolean("show_tags");
		}

		// Not while the first scan stores albums: reloading drops the ones whose photos it has not stored yet.
		if (App.getInstance().getScanTask() == null) App.getInstance().reloadAlbums();

		// While App is observing the grid starts empty; otherwise tags mode groups albums and sets
		// the Tags title, and album mode takes App's albums and sets the Albums title unless
		// picking images.
		if (App.getInstance().isObserving()) {
			albums = new ArrayList<>();
		} else if (showTags) {
			if (getActivity() != null) {
				getActivity().setTitle(getString(R.string.tags));
			}
			albums = App.getInstance().groupAlbums(false);
		} else {
			if (getActivity() != null && !App.getInstance().isImagePicker()) {
				getActivity().setTitle(getString(R.string.albums));
			}
			albums = App.getInstance().getAlbums();
		}

		itemDecoration = new FlexibleItemDecoration(recyclerView.getContext())
				.withEdge(true)
				.withOffset(5)
				.withTopEdge(true)
				.withBottomEdge(true)
				.withLeftEdge(true)
				.withRightEdge(true);

		// Column widths depend on layout, so setup waits for the first global layout, removes the
		// listener so it fires once, then waits 500 ms more and checks the fragment is still
		// attached.
		recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						AppLog.debug(tag, "setupColumns thru treeObserver");

						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (isAdded() && getActivity() != null) {

									recyclerView.setHasFixedSize(true);
									setupColumns(savedInstanceState);

									// The launch scan runs only on a fresh start with no saved
									// state, when the preference asks for it, App is not yet
									// enabled, nothing is being observed and no image is being
									// picked.
									if (!App.getInstance().isEnabled() && AppPrefs.isRunScanAtLaunch() && savedInstanceState == null && !App.getInstance().isObserving() && !App.getInstance().isImagePicker()) {
										scanDirectories();
									}
								}
							}
						}, 500);

					}
				}
		);
		return view;
	}

	/**
	 * Shows the spinner with the 200 s limit and asks for a refresh without scanning the file
	 * system.
	 */
	protected void startMediaScan() {
		if (refreshLayout != null) {
			refreshLayout.setRefreshing(true);
			handler.postDelayed(hideRefreshRunnable, 200000);
		}
		EventBus.getDefault().post(new AppEvent.RefreshRequested());
	}

	/**
	 * Reads album folders from the media loader on the calling thread; with none it stops the
	 * spinner and returns, otherwise it starts the spinner and scans those folders on the thread
	 * pool.
	 */
	protected void scanDirectories() {
		AppLog.debug(tag, "scanDirectories");
		final List<PhotoAlbum> albumList = App.getInstance().getMediaLoader().getAlbums(false, AppPrefs.isShowHiddenDirectories(), AppPrefs.isShowHiddenAlbums());

		if (albumList.size() == 0) {
			refreshLayout.setRefreshing(false);
			return;
		}

		if (refreshLayout != null) {
			refreshLayout.setRefreshing(true);
			handler.postDelayed(hideRefreshRunnable, 200000);
		}

		new RunnableTask(new Runnable() {
			@Override
			public void run() {

				final List<String> directories = new ArrayList<>();

				for (PhotoAlbum album : albumList) {
					directories.add(album.getPath());
				}

				if (directories.size() > 0) {

					// On API 24 (N) and newer, MediaScanner scans the listed folders and reports
					// through a callback; older versions call MediaScanTask.runMediaScan(false),
					// which is not given the folder list.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

						final long start = System.currentTimeMillis();
						MediaScanner.scanDirectories(directories, new MediaScanner.ScanCallback() {
									@Override
									public void onComplete() {
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
											// A fragment that is no longer visible posts nothing,
											// so a hidden list does not trigger a reload.
											if (!isVisible()) {
												AppLog.debug(tag, "not visible!! showTags:%s", showTags);
												return;
											}

											long end = System.currentTimeMillis();
											// Elapsed time for the debug log, in seconds: 2500 ms
											// gives 2.5.
											double seconds = (end - start) / 1000.0;
											AppLog.debug(tag, "scanDirectories done in %s seconds", seconds);
											if (!isVisible()) {
												AppLog.debug(tag, "not visible.Not posting event!! showTags:%s", showTags);
												return;
											}

											EventBus.getDefault().post(new AppEvent.RefreshRequested());
											// App is marked enabled only after a scan on this path
											// completes while visible, which stops the launch scan
											// in onCreateView from running again.
											App.getInstance().setEnabled(true);
										}
									}
								}, false);
					} else {
						long start = System.currentTimeMillis();
						MediaScanTask.runMediaScan(false);

						if (!isVisible()) {
							AppLog.debug(tag, "not visible!! showTags:%s", showTags);
							return;
						}

						long end = System.currentTimeMillis();
						double seconds = (end - start) / 1000.0;
						AppLog.debug(tag, "mediaScan: scanDirectories done in %s seconds", seconds);
						if (!isVisible()) {
							AppLog.debug(tag, "not visible.Not posting event!! showTags:%s", showTags);
							return;
						}

						EventBus.getDefault().post(new AppEvent.RefreshRequested());
					}
				}
			}
		}, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void reloadAlbums() {

		// Does nothing unless resumed, so a background RefreshRequested on a paused fragment keeps
		// the current albums list.
		if (!isResumed()) {
			return;
		}

		App.getInstance().reloadAlbums();
		if (showTags) {
			albums = App.getInstance().groupAlbums(false);
		} else {
			albums = App.getInstance().getAlbums();
		}
	}

	public int getSpanCount() {
		return spanCount;
	}
	
	/**
	 * Synchronized with the RefreshRequested handler so this sort cannot interleave with its
	 * reload and sort. Column width uses integer division: with 8 px spacing on a 1080 px screen,
	 * 1080 - 16 = 1064, and 1064 / 3 columns gives 354.
	 */
	public synchronized void setupColumns(Bundle savedInstanceState) {
		PhotoSorter.SortOrder sortOrder = showTags ? AppPrefs.getTagListGroup() : AppPrefs.getAlbumListGroup();
		PhotoSorter.sortPhotos(albums, sortOrder);
		AppLog.debug(tag, "setupcolumns");

		if (spanCount == 0) {
			if (showTags) {
				spanCount = AppPrefs.getTagListColumns();
			} else {
				spanCount = AppPrefs.getAlbumListColumns();
			}
		}

		if (spanCount == 0) {
			spanCount = 2;
		}

		int spacing = AppPrefs.isUseItemSpacing() ? (int) getResources().getDimension(R.dimen.item_spacing) : 0;
		int screenWidth = getResources().getDisplayMetrics().widthPixels - 2*spacing;
		columnWidth = screenWidth / spanCount;

		// Set from the album-list preference even in tags mode, and only when null, so it changes
		// only after SortLayoutChanged.
		if (listGroup == null) {
			listGroup = AppPrefs.getAlbumListGroup();
		}



		recyclerView.setPadding(0, 0, 0, 0);
		recyclerView.setClipToPadding(false);

		GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), spanCount);
		recyclerView.setLayoutManager(gridLayoutManager);
		// Removed first so that repeated setups never stack the decoration; it is re-added only
		// when item spacing is on.
		recyclerView.removeItemDecoration(itemDecoration);
		if (AppPrefs.isUseItemSpacing()) {
			recyclerView.addItemDecoration(itemDecoration);
		}

		List<AlbumItem> items = new ArrayList<>();
		for (PhotoAlbum album : albums) {
			items.add(new AlbumItem(album, (BaseGalleryActivity) getActivity(), columnWidth));
		}

		// Every call builds new items and a new adapter, dropping the old ones; this fragment
		// receives the adapter's empty-view updates.
		adapter = new PureFlexibleAdapter(items, this, true);
		fastScroller.setIgnoreTouchesOutsideHandle(true);

		recyclerView.setAdapter(adapter);
		adapter.setFastScroller(fastScroller);

		// Restores the scroll position when a saved layout-manager state is present, as stored by
		// onSaveInstanceState or onConfigurationChanged.
		if (savedInstanceState != null && savedInstanceState.getParcelable("scrollState") != null) {
			recyclerView.getLayoutManager().onRestoreInstanceState(savedInstanceState.getParcelable("scrollState"));
		}
	}

	/**
	 * Saves the grid's scroll state into a new Bundle and rebuilds the columns with it, so the
	 * position survives a rotation; a NullPointerException, for example before a layout manager is
	 * set, is only logged.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		try {
			App.getInstance().updateGridSize();
			Bundle savedInstanceState = new Bundle();
			savedInstanceState.putParcelable("scrollState", recyclerView.getLayoutManager().onSaveInstanceState());

			setupColumns(savedInstanceState);
		} catch (NullPointerException e) {
			AppLog.errorWithCause(tag, e, "onSaveInstanceState");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			outState.putParcelable("scrollState", recyclerView.getLayoutManager().onSaveInstanceState());
		} catch (NullPointerException e) {
			AppLog.errorWithCause(tag, e, "onSaveInstanceState");
		}
	}

	@Override
	public void onDestroy() {
		AppLog.debug(tag, "ondestroy");
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		AppLog.debug(tag, "onResume");

		// Rescan when a sticky library change event is pending
		AppEvent message = EventBus.getDefault().getStickyEvent(AppEvent.LibraryChanged.class);
		if (message != null) {
			// Clear the event to prevent it being handled again
			EventBus.getDefault().removeStickyEvent(message);
			scanDirectories();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		shouldKeepScan();
	}

	public boolean shouldKeepScan() {
		return false;
	}

	/**
	 * Runs on the posting thread; the event's flag switches between tags and albums before the
	 * list is reloaded and the grid rebuilt.
	 */
	@Subscribe
	public void onMessageEvent(AppEvent.ScanFinished event) {
		if (event != null) {
			showTags = event.getFlag();
			reloadAlbums();
			setupColumns(null);
		}
	}

	/**
	 * Runs off the main thread. If the reload is skipped or yields nothing, it falls back to App's
	 * plain albums even in tags mode, then refreshes and sorts them before posting the item
	 * rebuild to the main thread.
	 */
	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public synchronized void onMessageEvent(AppEvent.RefreshRequested event) {

		reloadAlbums();
		if (albums == null || albums.isEmpty()) {
			albums = App.getInstance().getAlbums();
		}
		PhotoSorter.refreshAll(albums);

		final PhotoSorter.SortOrder sortOrder = showTags ? AppPrefs.getTagListGroup() : AppPrefs.getAlbumListGroup();
		PhotoSorter.sortPhotos(albums, sortOrder);

		// Items take the columnWidth current when this runnable runs, and the spinner stops even
		// if no adapter exists yet.
		handler.post(new Runnable() {
			@Override
			public void run() {
				List<AlbumItem> items = new ArrayList<>();
				// Under the same lock as the reload and sort, which a later event runs meanwhile.
				synchronized (AlbumListFragment.this) {
					for (PhotoAlbum a : albums) {
						items.add(new AlbumItem(a, (BaseGalleryActivity) getActivity(), columnWidth));
					}
				}

				if (adapter != null) {
					adapter.updateDataSet(items, false);
				}
				hideRefreshRunnable.run();
			}
		});
		AppLog.debug(tag, "EventMessage.MediaScanFinished with album size %s", albums.size());

	}

	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	public void onMessageEvent(AppEvent.SortLayoutChanged event) {
		// Clearing spanCount and listGroup makes the next setupColumns read them again from
		// preferences; when not resumed, the new layout waits until setupColumns next runs.
		spanCount = 0;
		listGroup = null;
		if (isResumed()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					setupColumns(null);
				}
			});
		}
	}

	@Subscribe
	public synchronized void onMessageEvent(AppEvent.PhotosLoaded event) {
		AppLog.debug(tag, "EventMessage.AddPhotosToAlbum ");
		Photo first = event.getPhotos().get(0);
		for (PhotoAlbum album : albums) {
			if (album.getPath().equals(first.getFolderPath())) {
				for (Photo p : event.getPhotos()) {
					// contains uses Photo equality, so photos already in the album by that test
					// are skipped.
					if (!album.getPhotos().contains(p)) {
						album.getPhotos().add(p);
						AppLog.debug(tag, "added photo to album %s", album.getTitle());
					}
				}
				onMessageEvent(new AppEvent.RefreshRequested());
				break;
			}
		}
	}

	@Override
	public void onUpdateEmptyView(int size) {
		AppLog.debug(tag, "onUpdateEmptyView %s", size);
		if (size > 0) {
			refreshLayout.setDistanceToTriggerSync(AppPrefs.isPullToRefreshDisabled() ? 999999 : 100);

			if (emptyView != null) {
				recyclerView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				scanAnimation.cancelAnimation();
			}
		} else {
			if (emptyView != null) {

				if (!App.getInstance().isObserving()) {
					scanAnimation.setAnimation("fat_fish.json");
					emptyTitle.setText("No media found on device!");
				} else {
					refreshLayout.setDistanceToTriggerSync(999999);
				}

				recyclerView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				scanAnimation.playAnimation();
				scanAnimation.loop(true);
			}
		}
	}
}
