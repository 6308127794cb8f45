/*
 * Photo thumbnail for an album row's horizontal list, using its own layout and a holder that
 * starts as an itemWidth square. With the aspect-ratio preference on, the tile is widened to the
 * photo's ratio while keeping itemWidth as its height.
 */
package com.lanrovia.albumtree;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.seltatra.lanrovia.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import com.lanrovia.BaseGalleryActivity;
import com.lanrovia.album.HeaderItem;
import com.lanrovia.album.ImageItem;
import seltatra.com.lanrovia.model.Photo;
import seltatra.com.lanrovia.model.PhotoAlbum;
import com.lanrovia.utils.AppPrefs;

public class NestedImageItem extends ImageItem {
  /**
   * Cached width in aspect-ratio mode; -1 until first computed.
   */
  private double thumbWidth = -1;

  NestedImageItem(Photo photo, float itemWidth, BaseGalleryActivity activity, PhotoAlbum photoAlbum, HeaderItem header) {
    super(photo, itemWidth, activity, photoAlbum, header);
  }

  @Override public int getLayoutRes() {
    return R.layout.image_list_row_nested;
  }

  @SuppressWarnings("rawtypes") @Override public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
    // Both creation paths return the nested holder, so either route builds the same square-sized
    // view holder.
    return newNestedViewHolder(view, adapter);
  }

  @SuppressWarnings("rawtypes") @Override public ImageItem.ImageViewHolder newViewHolder(View view,
      FlexibleAdapter adapter) {
    return newNestedViewHolder(view, adapter);
  }

  @SuppressWarnings("rawtypes") @Override public void resizeItem(FlexibleAdapter adapter,
      ImageItem.ImageViewHolder holder) {
    if (AppPrefs.isUseAspectRatio()) {
      if (thumbWidth == -1) {
        // Example: itemWidth 400 and ratio 1.5 give a 600 by 400 tile; with the preference off the
        // square set by the holder stays.
        thumbWidth = photo.getAspectRatio() * (itemWidth);
      }
      holder.itemView.setLayoutParams(new ViewGroup.LayoutParams((int) thumbWidth, (int) itemWidth));
    }
  }

  public class NestedImageViewHolder extends ImageItem.ImageViewHolder {
    NestedImageViewHolder(View view, FlexibleAdapter adapter) {
      super(view, adapter);
      // Starts square at itemWidth, read from the enclosing item.
      view.setLayoutParams(new ViewGroup.LayoutParams((int) itemWidth, (int) itemWidth));
    }
  }

  public NestedImageViewHolder newNestedViewHolder(View view, FlexibleAdapter adapter) {
    return new NestedImageViewHolder(view, adapter);
  }
}
