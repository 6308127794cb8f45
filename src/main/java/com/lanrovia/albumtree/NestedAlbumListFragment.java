/*
 * Shows each album as its own horizontal row of photo thumbnails in a vertical list. The albums
 * are sorted with the tag or album sort preference, depending on showTags. Refresh events reload,
 * sort and refresh the album list on a background thread, then rebuild the outer adapter on the
 * main thread.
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

public class NestedAlbumListFragment extends com.lanrovia.albumlist.AlbumListFragment {
  /**
   * Row height, 40% of the screen height (2000 px gives 800, so 400 per thumbnail over two rows);
   * kept in a field so the refresh runnable builds rows of the same size.
   */
  private int albumThumbSize;

  @Override public synchronized void setupColumns(Bundle savedState) {
    SortOrder sortOrder = showTags
        ? AppPrefs.getTagListGroup()
        : AppPrefs.getAlbumListGroup();
    // Sorting happens before items are built, so row order follows the sort.
    PhotoSorter.sortPhotos(albums, sortOrder);

    albumThumbSize = App.getInstance().getScreenHeight() * 4 / 10;
    List albumItems = new ArrayList();

    // use linear layout
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), OrientationHelper.VERTICAL, false));
    for (PhotoAlbum album : albums) {
      albumItems.add(new NestedAlbumGroupItem(album, (BaseGalleryActivity) getActivity(), albumThumbSize, 2));
    }
    adapter = new PureFlexibleAdapter(albumItems, null, true);

    recyclerView.setAdapter(adapter);
    if (savedState != null && savedState.getParcelable("scrollState") != null) {
      // Only restored when the bundle carries a saved state.
      recyclerView.getLayoutManager().onRestoreInstanceState(savedState.getParcelable("scrollState"));
    }
  }

  @Override @Subscribe(threadMode = ThreadMode.BACKGROUND)
  public synchronized void onMessageEvent(AppEvent.RefreshRequested event) {
    reloadAlbums();
    if (albums == null || albums.isEmpty()) {
      // If the reload leaves no albums, the rows are built from the app-wide album list instead.
      albums = App.getInstance().getAlbums();
    }
    SortOrder sortOrder = showTags
        ? AppPrefs.getTagListGroup()
        : AppPrefs.getAlbumListGroup();
    PhotoSorter.sortPhotos(albums, sortOrder);
    PhotoSorter.refreshAll(albums);

    // RecyclerView may only be touched on the main thread. The posted runnable reads albums when
    // it runs, not when it is posted, under the lock that a later event's reload and sort hold.
    handler.post(new Runnable() {
      @Override public void run() {
        List albumItems = new ArrayList();
        synchronized (NestedAlbumListFragment.this) {
          for (PhotoAlbum album : albums) {
            albumItems.add(
                new NestedAlbumGroupItem(album, (BaseGalleryActivity) getActivity(), albumThumbSize, 2));
          }
        }
        // This does not call setupColumns, so the layout manager is not replaced and no further
        // sort runs here.
        adapter = new PureFlexibleAdapter(albumItems, null, true);
        recyclerView.setAdapter(adapter);
        hideRefreshRunnable.run();
      }
    });
    AppLog.debug(tag,
        "EventMessage.MediaScanFinished with photoAlbum size %s",
        albums.size());
  }

}
