/*
 * Shows one photo album as a grid cell in a FlexibleAdapter list. The adapter creates an
 * AlbumViewHolder, whose constructor sizes the cover square, applies fonts and attaches click
 * listeners once. After that, bindViewHolder fills in the title, photo count, cover thumbnail and
 * icons each time the holder shows an album. Clicks read the album back from the adapter at the
 * holder's current position, not from this item, because holders are reused. A row tap opens
 * AlbumActivity for that album's path, and the info icon posts a PhotoClick event on the default
 * EventBus.
 */
package com.lanrovia.albumlist;

import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.seltatra.lanrovia.R;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import com.lanrovia.App;
import com.lanrovia.BaseGalleryActivity;
import com.lanrovia.album.AlbumActivity;
import com.lanrovia.utils.AppEvent;
import com.lanrovia.utils.AppLog;
import com.lanrovia.utils.DebouncedClickListener;
import com.lanrovia.utils.PureUtils;
import seltatra.com.lanrovia.model.Photo;
import seltatra.com.lanrovia.model.PhotoAlbum;

public class AlbumItem extends AbstractFlexibleItem<AlbumItem.AlbumViewHolder> {

	protected PhotoAlbum album;
	/**
	 * Side length of the square cover in pixels; resizeCover truncates it to int, so 270.6 becomes
	 * 270.
	 */
	protected float itemSize;
	protected BaseGalleryActivity activity;
	/**
	 * Starts true; when false, bindViewHolder hides both the info icon and the SD card icon
	 * whatever the album's state.
	 */
	protected boolean showInfoIcon = true;

	public AlbumItem(PhotoAlbum album, BaseGalleryActivity activity, float itemSize) {
		this.activity = activity;
		this.album = album;
		this.itemSize = itemSize;
	}

	/**
	 * Runs from the holder's constructor, so each holder gets its size once, from the item whose
	 * createViewHolder built it.
	 */
	public void resizeCover(FlexibleAdapter adapter, AlbumViewHolder holder) {
		holder.coverView.setLayoutParams(new LinearLayout.LayoutParams((int) itemSize, (int) itemSize));
	}

	public String getTitle() {
		return album.getTitle();
	}

	public PhotoAlbum getAlbum() {
		return album;
	}

	/**
	 * Equality and hash follow the wrapped album only, so two items for the same album are equal
	 * whatever their activity or itemSize.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;

		if (o == null || getClass() != o.getClass())
			return false;

		AlbumItem that = (AlbumItem) o;

		return album.equals(that.album);
	}

	@Override
	public int hashCode() {
		return album.hashCode();
	}

	@Override public int getLayoutRes() {
		return R.layout.album_list_row_minimal;
	}

	@Override public AlbumViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
		return new AlbumViewHolder(view, adapter);
	}

	@Override
	public void bindViewHolder(FlexibleAdapter adapter, AlbumViewHolder holder, int position, List payloads) {
		holder.titleView.setText(album.getTitle());

		// album_list_subtitle is used as a format string whose single argument is the album's
		// photo count.
		holder.subtitleView.setText(String.format(holder.coverView.getContext().getString(R.string.album_list_subtitle), album.getCount()));
		Photo cover = album.getCover();
		// An album without a cover shows the placeholder, not a recycled view's image.
		if (cover != null) {
			// Requests the thumbnail at the photo's stored thumb width and height, fit-centred and
			// without animation, and caches the decoded resource on disk; loading and failed loads
			// both show the light placeholder.
			RequestOptions options = new RequestOptions()
					.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
					.priority(Priority.NORMAL)
					.fitCenter()
					.dontAnimate()
					.dontTransform()
					.placeholder(R.drawable.placeholder_light)
					.error(R.drawable.placeholder_light)
					.override(cover.getThumbWidth(), cover.getThumbHeight());

			Glide.with(holder.coverView.getContext())
					.asBitmap()
					.load(cover.getPath())
					.apply(options)
					.into(holder.coverView);

		} else {
			// Clearing cancels any load still pending for this recycled view, so it cannot later
			// replace the placeholder.
			Glide.with(holder.coverView.getContext()).clear(holder.coverView);
			holder.coverView.setImageResource(R.drawable.placeholder_light);
		}

		// The info icon is hidden in image-picker mode, for albums that are not visible, and when
		// showInfoIcon is false; sdCardIcon is shown only with it, for an album on the SD card.
		if (!App.getInstance().isImagePicker() && album.isVisible() && showInfoIcon) {
			holder.infoIcon.setVisibility(View.VISIBLE);
			holder.sdCardIcon.setVisibility(PureUtils.isExcludedPath(album.getPath()) ? View.VISIBLE : View.GONE);
		} else {
			holder.infoIcon.setVisibility(View.GONE);
			holder.sdCardIcon.setVisibility(View.GONE);
		}
	}

	@Override public void unbindViewHolder(FlexibleAdapter adapter, AlbumViewHolder holder, int position) {
		super.unbindViewHolder(adapter, holder, position);
		// Releases the cover's Glide request on unbind so a pending load does not land on the view
		// after it is reused.
		Glide.with(holder.coverView.getContext()).clear(holder.coverView);
	}



	/**
	 * Called once per holder from its constructor; both listeners look the item up by
	 * getAdapterPosition at click time, so they act on whatever album the holder shows then.
	 */
	public void bindClickListeners(final AlbumViewHolder holder, final FlexibleAdapter adapter) {
		holder.itemView.setOnClickListener(new DebouncedClickListener() {

			@Override
			public void onDelayedClick(View v) {
				try {
					Intent intent = new Intent(activity, AlbumActivity.class);
					// The album is handed over by its path under the "album" extra, not as an
					// object.
					intent.putExtra("album", ((AlbumItem) adapter.getItem(holder.getAdapterPosition())).getAlbum().getPath());
					// The screen title is forwarded as albumFilter only when it is non-empty.
					if (!TextUtils.isEmpty(activity.getScreenTitle())) {
						intent.putExtra("albumFilter", activity.getScreenTitle());
					}

					// In image-picker mode AlbumActivity is started for a result with request code
					// 1234, so the calling activity receives what it returns; otherwise it is a
					// plain start.
					if (App.getInstance().isImagePicker()) {
						activity.startActivityForResult(intent, 1234);
					} else {
						activity.startActivity(intent);
					}
				} catch (NullPointerException e) {
					AppLog.errorWithCause("AlbumItem", e, "NPE");
				}

			}
		});

		holder.infoIcon.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onDelayedClick(View v) {
				PhotoAlbum currentAlbum = ((AlbumItem) adapter.getItem(holder.getAdapterPosition())).getAlbum();
				// The icon view is sent with the album in the event.
				EventBus.getDefault().post(new AppEvent.PhotoClick(currentAlbum, holder.infoIcon));
			}
		});
	}

	/**
	 * Inner class, so each holder calls resizeCover and bindClickListeners on the AlbumItem that
	 * created it and uses that item's itemSize and activity.
	 */
	public class AlbumViewHolder extends RecyclerView.ViewHolder {
		public TextView titleView;
		public TextView subtitleView;
		public ImageView coverView;
		public ImageView infoIcon;
		public ImageView sdCardIcon;

		AlbumViewHolder(View view, FlexibleAdapter adapter) {
			super(view);
			titleView = (TextView) view.findViewById(R.id.album_title);
			subtitleView = (TextView) view.findViewById(R.id.album_subtitle);
			coverView = (ImageView) view.findViewById(R.id.gallery_cover_image);

			infoIcon = (ImageView) view.findViewById(R.id.album_info);
			sdCardIcon = (ImageView) view.findViewById(R.id.sd_card_icon);

			// The views must be looked up first, because resizeCover uses coverView and
			// bindClickListeners uses infoIcon.
			resizeCover(adapter, this);
			PureUtils.applyFonts(view);
			bindClickListeners(this, adapter);
		}
	}
}
