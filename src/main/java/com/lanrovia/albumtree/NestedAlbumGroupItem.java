/*
 * Represents one row of an outer vertical list whose body is a horizontal RecyclerView. In Group
 * kind the row lists albums as AlbumRowItem covers under a group name; in Album kind it lists one
 * album's photos as NestedImageItem thumbnails under the album title. The item builds its nested
 * adapter on first bind and reattaches it on later binds. It saves the nested layout manager's
 * scroll state on unbind and restores it on rebind, so a row scrolled sideways keeps its place
 * when the outer list recycles it. Equality follows the same kind split.
 */
package com.lanrovia.albumtree;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.seltatra.lanrovia.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.ArrayList;
import java.util.List;

import com.lanrovia.BaseGalleryActivity;
import com.lanrovia.album.HeaderItem;
import com.lanrovia.album.PureFlexibleAdapter;
import com.lanrovia.albumlist.AlbumListActivity;
import seltatra.com.lanrovia.model.AlbumHeader;
import seltatra.com.lanrovia.model.Photo;
import seltatra.com.lanrovia.model.PhotoAlbum;
import com.lanrovia.utils.AppLog;
import com.lanrovia.utils.PureUtils;

public class NestedAlbumGroupItem
    extends AbstractFlexibleItem
    implements FlexibleAdapter.OnItemClickListener {
  private final BaseGalleryActivity activity;
  private final String logTag = getClass().getSimpleName();
  /**
   * Nested scroll position captured in unbindViewHolder; null until the row has been unbound once.
   */
  private Parcelable scrollState;
  private PhotoAlbum album;

  /**
   * Set by the constructor and never changed; it decides the layout, the nested item type,
   * equality and the title shown.
   */
  private NestedGroupType kind;
  /**
   * Created lazily on first bind and kept for the life of this item, so rebinding the row does not
   * rebuild the nested items.
   */
  private FlexibleAdapter nestedAdapter;
  private String groupName;
  private List<PhotoAlbum> groupAlbums;
  private int spanCount = 1;
  /**
   * Height of the nested RecyclerView in pixels; each nested item gets itemSize / spanCount.
   */
  private int itemSize;

  @Override
  public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
    return newViewHolder(view, adapter);
  }

  @Override
  public void unbindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position) {
    saveScrollState(adapter, (NestedGroupViewHolder) holder, position);
  }

  @Override
  public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
    // The cast makes Java choose the typed overload below instead of calling this method again.
    bindViewHolder(adapter, (NestedGroupViewHolder) holder, position, payloads);
  }

  public enum NestedGroupType {
    Group,
    Album
  }

  /**
   * Group constructor: album stays null, so only groupName and groupAlbums may be used for this
   * kind.
   */
  NestedAlbumGroupItem(BaseGalleryActivity activity,
      int itemSize,
      String name,
      List<PhotoAlbum> albums, int spanCount) {
    this.activity = activity;
    this.itemSize = itemSize;
    groupName = name;
    groupAlbums = albums;
    kind = NestedGroupType.Group;
    this.spanCount = spanCount;
  }

  /**
   * Album constructor: groupName and groupAlbums stay null, and album drives every later step.
   */
  NestedAlbumGroupItem(PhotoAlbum album, BaseGalleryActivity activity, int thumbSize, int spanCount) {
    this.activity = activity;
    this.album = album;
    this.itemSize = thumbSize;
    kind = NestedGroupType.Album;
    this.spanCount = spanCount;
  }

  @Override public boolean onItemClick(View v, int position) {
    ((AlbumListActivity) activity).setRecyclerView(nestedAdapter.getRecyclerView());
    return false;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    // Group items compare by name and album items by album, matching hashCode; the kind checked is
    // this item's, and the other item's same field is read.
    if (kind == NestedGroupType.Group) {
      if (o == null || getClass() != o.getClass()) return false;
      NestedAlbumGroupItem that = ((NestedAlbumGroupItem) o);
      return groupName.equals(that.groupName);
    } else {
      if (o == null || getClass() != o.getClass()) return false;
      NestedAlbumGroupItem that = ((NestedAlbumGroupItem) o);
      return album.equals(that.album);
    }
  }

  @Override public int hashCode() {
    if (kind == NestedGroupType.Group) {
      return groupName.hashCode();
    } else {
      return album.hashCode();
    }
  }

  @Override public int getLayoutRes() {
    if (kind == NestedGroupType.Album) {
      //this will flag the item nested, that is, the layout contains a RecyclerView
      return R.layout.nested_group_container_album;
    } else {
      //this will flag the item nested, that is, the layout contains a RecyclerView
      return R.layout.nested_group_container;
    }
  }

  public NestedGroupViewHolder newViewHolder(View view, FlexibleAdapter adapter) {
    AppLog.debug(logTag, "createViewHolder");
    return new NestedGroupViewHolder(view, adapter);
  }

  public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, NestedGroupViewHolder holder,
      int position, List<Object> payloads) {

    if (kind == NestedGroupType.Group) {
      if (nestedAdapter == null) {
        //First bind: build the nested adapter from the group's albums
        AppLog.debug(logTag, "bindViewHolder: create payload info");
        List nestedItems = new ArrayList();
        for (PhotoAlbum photoAlbum : groupAlbums) {
          // Example: with itemSize 600 and spanCount 1, each album cover is 600 px tall; an 800 px
          // row with two spans gives 400 px photos.
          nestedItems.add(new AlbumRowItem(photoAlbum, activity, itemSize / spanCount));
        }
        nestedAdapter = new PureFlexibleAdapter(nestedItems, this, true);
        holder.nestedRecycler.setAdapter(nestedAdapter);
      } else {
        //Later binds: reuse the nested adapter and restore the scroll position
        AppLog.debug(logTag, "bindViewHolder: update payload info");
        holder.nestedRecycler.setAdapter(nestedAdapter);
        // Restoring after setAdapter puts the saved position on the layout manager now driving
        // this adapter.
        if (scrollState != null && holder.nestedRecycler != null && holder.nestedRecycler.getLayoutManager()
            != null) {
          holder.nestedRecycler.getLayoutManager().onRestoreInstanceState(scrollState);
        }
      }
      holder.nameView.setText(groupName);
    } else {
      if (nestedAdapter == null) {
        //First bind: build the nested adapter from the album's photos
        AppLog.debug(logTag, "bindViewHolder: create payload info");
        List nestedItems = new ArrayList();
        // One placeholder header instance is shared by every photo item in this row.
        HeaderItem header = new HeaderItem(new AlbumHeader("temp", "temp"), 0);
        for (Photo photo : album.getPhotos()) {
          nestedItems.add(new NestedImageItem(photo, itemSize / spanCount, activity, album, header));
        }
        nestedAdapter = new PureFlexibleAdapter(nestedItems, this, true);
        // Clearing first detaches whatever adapter the recycled holder still had before the new
        // one is set.
        holder.nestedRecycler.setAdapter(null);
        holder.nestedRecycler.setAdapter(nestedAdapter);
      } else {
        //Later binds: reuse the nested adapter and restore the scroll position
        AppLog.debug(logTag, "bindViewHolder: update payload info");
        holder.nestedRecycler.setAdapter(nestedAdapter);
        if (scrollState != null && holder.nestedRecycler != null && holder.nestedRecycler.getLayoutManager()
            != null) {
          holder.nestedRecycler.getLayoutManager().onRestoreInstanceState(scrollState);
        }
      }
      holder.nameView.setText(album.getTitle());
    }
  }

  public void saveScrollState(FlexibleAdapter adapter,
      NestedGroupViewHolder holder,
      int position) {

    //Save state of the nested layout manager
    if (holder.nestedRecycler != null && holder.nestedRecycler.getLayoutManager() != null) {
      // The layout manager returns its scroll position as a Parcelable, which later binds pass
      // back to onRestoreInstanceState.
      scrollState = holder.nestedRecycler.getLayoutManager().onSaveInstanceState();
    }
  }

  /**
   * Inner class, so each holder reads spanCount, itemSize and activity from the item that created
   * it.
   */
  class NestedGroupViewHolder extends FlexibleViewHolder {
    TextView nameView;
    RecyclerView nestedRecycler;

    public NestedGroupViewHolder(View view, FlexibleAdapter adapter) {
      super(view, adapter);
      nameView = view.findViewById(R.id.nested_album_name);
      //The nested RecyclerView
      nestedRecycler = view.findViewById(R.id.nested_album_recycler);

      // Horizontal staggered grid with spanCount rows; the recycler is set to itemSize tall, so
      // the rows share that height.
      StaggeredGridLayoutManager layoutManager =
          new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.HORIZONTAL);
      nestedRecycler.setLayoutManager(layoutManager);
      nestedRecycler.setHasFixedSize(true);
      // An offset of 5 on every edge spaces the tiles, including the outer edges of the row.
      nestedRecycler.addItemDecoration(new FlexibleItemDecoration(activity)
          .withEdge(true)
          .withOffset(5)
          .withTopEdge(true)
          .withBottomEdge(true)
          .withLeftEdge(true)
          .withRightEdge(true));
      nestedRecycler.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemSize));
      PureUtils.applyFonts(nameView);
    }
  }

}
