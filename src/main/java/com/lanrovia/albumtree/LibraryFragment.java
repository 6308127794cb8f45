/*
 * Builds the library screen as a vertical list of nested groups, in this order: a favorites row if
 * it has photos, a camera row if an album titled "camera" exists, then an "Albums" group and a
 * "Tags" group. Each group is sorted with the nested-list sort preference. Refresh events reload
 * albums on a background thread, then rebuild the whole list on the main thread through the
 * handler.
 */
package com.lanrovia.albumtree;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.lanrovia.App;
import com.lanrovia.BaseGalleryActivity;
import com.lanrovia.album.PureFlexibleAdapter;
import seltatra.com.lanrovia.model.PhotoAlbum;
import com.lanrovia.utils.AppLog;
import com.lanrovia.utils.AppPrefs;
import com.lanrovia.utils.AppEvent;
import com.lanrovia.utils.PhotoSorter;
import com.lanrovia.utils.PhotoSorter.SortOrder;

public class LibraryFragment extends NestedAlbumListFragment {

  @Override public synchronized void setupColumns(Bundle savedState) {
    SortOrder sortOrder = AppPrefs.getNestedListGroup();
    int screenHeight = App.getInstance().getScreenHeight();
    int groupSize;
    if (App.getInstance().isTablet()) {
      // Group height is screenHeight / 4 on tablets and screenHeight * 3 / 10 otherwise, so a 2000
      // px screen gives 500 or 600. Multiplying before dividing keeps integer precision.
      groupSize = screenHeight / 4;
    } else {
      groupSize = screenHeight * 3 / 10;
    }
    recyclerView.setLayoutManager(
        new LinearLayoutManager(getActivity(), OrientationHelper.VERTICAL, false));

    List albumItems = new ArrayList();
    // add favorites group to list if there are any
    PhotoAlbum favorites = App.getInstance().getFavoritesAlbum(false);
    PhotoSorter.sortDetails(favorites, sortOrder);
    if (favorites.getPhotos().size() > 0) {
      // Favorites and camera rows use 40% of the screen height split over 2 rows, so at 2000 px
      // each photo thumbnail is 800 / 2 = 400 px.
      albumItems.add(
          new NestedAlbumGroupItem(App.getInstance().getFavoritesAlbum(false),
              (BaseGalleryActivity) getActivity(),
              screenHeight * 4/10,
              2));
    }

    // add camera group to list, if there is one
    PhotoAlbum camera = null;
    for (PhotoAlbum photoAlbum : App.getInstance().getAlbums()) {
      // The title match ignores case; if several albums match, the loop keeps the last one.
      if (photoAlbum.getTitle().equalsIgnoreCase("camera")) {
        camera = photoAlbum;
      }
    }
    if (camera != null) {
      PhotoSorter.sortDetails(camera, sortOrder);
      albumItems.add(new NestedAlbumGroupItem(camera, (BaseGalleryActivity) getActivity(), screenHeight * 4/10, 2));
    }

    // add album group
    PhotoSorter.sortPhotos(App.getInstance().getAlbums(), sortOrder);
    // Album and tag groups use one row (span 1), so each album cover gets the full groupSize as
    // its height.
    albumItems.add(
        new NestedAlbumGroupItem((BaseGalleryActivity) getActivity(),
            groupSize,
            "Albums",
            App.getInstance().getAlbums(),
            1));
    // add tags group
    PhotoSorter.sortPhotos(App.getInstance().groupAlbums(false), sortOrder);
    albumItems.add(
        new NestedAlbumGroupItem((BaseGalleryActivity) getActivity(),
            groupSize,
            "Tags",
            App.getInstance().groupAlbums(false),
            1));

    adapter = new PureFlexibleAdapter(albumItems, null, true);

    recyclerView.setAdapter(adapter);
    // Scroll state is only restored when a saved bundle carries it; refreshes pass null and skip
    // this step.
    if (savedState != null && savedState.getParcelable("scrollState") != null) {
      recyclerView.getLayoutManager().onRestoreInstanceState(savedState.getParcelable("scrollState"));
    }

    if (getActivity() != null) getActivity().setTitle("Library");

  }


  @Override @Subscribe(threadMode = ThreadMode.BACKGROUND)
  public synchronized void onMessageEvent(AppEvent.RefreshRequested event) {
    reloadAlbums();
    handler.post(new Runnable() {
      @Override public void run() {
        // setupColumns is synchronized, so on the main thread it waits for any background event
        // handler still holding the fragment lock.
        setupColumns(null);
        hideRefreshRunnable.run();
      }
    });
    AppLog.debug(tag,
        "EventMessage.MediaScanFinished with photoAlbum size %s",
        albums.size());
  }

}
