/*
 * Shows one album as a cover tile in a group's horizontal row. The tile's height comes from the
 * given size, and when the aspect-ratio preference is on, its width is scaled to the cover photo.
 * Binding sizes the tile before the base AlbumItem fills it. A click stores the album as the
 * app-wide selection and opens AlbumActivity with the album's path.
 */
package com.lanrovia.albumtree;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.seltatra.lanrovia.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;

import com.lanrovia.App;
import com.lanrovia.BaseGalleryActivity;
import com.lanrovia.album.AlbumActivity;
import com.lanrovia.albumlist.AlbumItem;
import seltatra.com.lanrovia.model.Photo;
import seltatra.com.lanrovia.model.PhotoAlbum;
import com.lanrovia.utils.AppPrefs;

public class AlbumRowItem extends AlbumItem {
  private double thumbSize = -1;
  /**
   * Cached tile width for aspect-ratio mode; -1 means not yet computed, so the ratio is applied
   * once per item.
   */
  private double thumbWidth = -1;
  private Photo coverMedia;

  public AlbumRowItem(PhotoAlbum album, BaseGalleryActivity activity, float itemWidth) {
    super(album, activity, itemWidth);
    coverMedia = album.getCover();
    thumbSize = itemWidth;
    showInfoIcon = false;
  }

  @Override public int getLayoutRes() {
    return R.layout.album_list_row_minimal_group;
  }

  /**
   * resizeCover runs first so the layout params are in place before the base class binds the
   * cover.
   */
  @Override public void bindViewHolder(FlexibleAdapter adapter, final AlbumViewHolder holder, int position, List list) {
    resizeCover(adapter, holder);
    super.bindViewHolder(adapter, holder, position, list);
  }

  @Override public void bindClickListeners(final AlbumViewHolder holder, final FlexibleAdapter flexibleAdapter) {
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        try {
          // Looks the item up by the holder's current adapter position rather than a captured one,
          // so a recycled or moved holder opens the album it now shows.
          PhotoAlbum photoAlbum = ((AlbumRowItem) flexibleAdapter.getItem(holder.getAdapterPosition())).getAlbum();
          if (photoAlbum.isVisible()) {
            Intent intent = new Intent(activity, AlbumActivity.class);
            intent.putExtra("album", photoAlbum.getPath());
            App.getInstance().setSelectedAlbum(photoAlbum);
            if (App.getInstance().isImagePicker()) {
              // In image-picker mode the album screen is started for a result so its outcome
              // returns to this activity.
              activity.startActivityForResult(intent, 1234);
            } else {
              activity.startActivity(intent);
            }
          } else {
            Intent intent = new Intent(activity, AlbumActivity.class);
            intent.putExtra("album", photoAlbum.getPath());
            App.getInstance().setSelectedAlbum(photoAlbum);
            // Albums that are not visible also get the show_tags filter extra; otherwise both
            // branches are the same.
            intent.putExtra("albumFilter", "show_tags");
            if (App.getInstance().isImagePicker()) {
              activity.startActivityForResult(intent, 1234);
            } else {
              activity.startActivity(intent);
            }
          }
        } catch (NullPointerException e) {
          // no album item at this position; ignore the click
        }
      }
    });
  }

  @Override public void resizeCover(FlexibleAdapter adapter, AlbumViewHolder holder) {
    if (AppPrefs.isUseAspectRatio()) {
      if (thumbWidth == -1) {
        // Example: thumbSize 600 and a cover aspect ratio of 1.5 give a 900 by 600 tile; without
        // the preference the tile is 600 by 600.
        thumbWidth = coverMedia.getAspectRatio() * thumbSize;
      }
      holder.itemView.setLayoutParams(new RelativeLayout.LayoutParams((int) thumbWidth, (int) thumbSize));
    } else {
      holder.itemView.setLayoutParams(new RelativeLayout.LayoutParams((int) thumbSize, (int) thumbSize));
    }
  }
}
