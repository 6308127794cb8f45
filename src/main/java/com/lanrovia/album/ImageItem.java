/*
 * Shows one Photo of a PhotoAlbum as a grid cell in a FlexibleAdapter list, placed under a
 * HeaderItem section. Creating a holder sizes the cell as a square or leaves sizing to resizeItem.
 * It also wires a click handler that finds the photo's index in the album. That handler either
 * returns the photo to the caller in image-picker mode or opens FullImageDisplayActivity. Each
 * bind sizes the cell by aspect ratio when that applies and loads a thumbnail with Glide using
 * options picked by media type. It also sets the badge, selection overlay and tag icon, and unbind
 * clears the Glide request. Filtering is left to the activity's matches, and equality follows the
 * photo.
 */
package com.lanrovia.album;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.seltatra.lanrovia.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.io.Serializable;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import com.lanrovia.App;
import com.lanrovia.BaseGalleryActivity;
import com.lanrovia.fullimage.FullImageDisplayActivity;
import seltatra.com.lanrovia.model.Photo;
import seltatra.com.lanrovia.model.PhotoAlbum;
import com.lanrovia.utils.AppLog;
import com.lanrovia.utils.AppPrefs;
import com.lanrovia.utils.MediaScanner;
import com.lanrovia.utils.MediaType;
import com.lanrovia.utils.PureUtils;

public class ImageItem extends AbstractFlexibleItem implements IFilterable, ISectionable {

    private final String tag = getClass().getSimpleName();
    /**
     * Cached cell height in pixels. -1 means it is not yet computed, so resizeItem does the
     * arithmetic once per item and reuses the result on later binds.
     */
    private double aspectHeight = -1;
    /**
     * Set at the start of onClick and cleared before it returns, so a click that arrives while an
     * earlier onClick is still running is dropped.
     */
    private volatile AtomicBoolean clickInProgress = new AtomicBoolean(false);

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return newViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindImage(adapter, (ImageViewHolder) holder, position, payloads);
    }

    @Override
    public void unbindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position) {
        unbindImage(adapter, (ImageViewHolder) holder, position);
    }

    @Override
    public void setHeader(IHeader header) {
        // The cast accepts only HeaderItem; any other IHeader type throws ClassCastException.
        setHeaderItem((HeaderItem) header);
    }

    protected Photo photo;
    protected HeaderItem header;
    protected float itemWidth;
    /**
     * Used on each bind to pick the placeholder drawable.
     */
    private Random random;
    protected BaseGalleryActivity activity;
    protected PhotoAlbum album;

    /**
     * itemWidth is the cell width in pixels. It is used for both the square layout and the
     * aspect-ratio height.
     */
    public ImageItem(Photo photo, float itemWidth, BaseGalleryActivity activity, PhotoAlbum album, HeaderItem headerItem) {
        this.header = headerItem;
        this.photo = photo;
        this.itemWidth = itemWidth;
        random = new Random();
        this.activity = activity;
        this.album = album;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ImageItem imageItem = (ImageItem) o;
        // Equality and hashCode depend only on the photo, so two items wrapping equal photos count
        // as one whatever their header or album.
        return this.photo.equals(imageItem.photo);
    }

    @Override
    public int hashCode() {
        return this.photo.hashCode();
    }

    public class ImageViewHolder extends FlexibleViewHolder {
        public ImageView image;
        ImageView metadataIcon;
        ImageView tagIcon;
        FrameLayout activatedOverlay;

        public ImageViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);

            image = (ImageView) view.findViewById(R.id.image_list_row);
            metadataIcon = (ImageView) view.findViewById(R.id.metadata_icon);
            tagIcon = (ImageView) view.findViewById(R.id.tag_icon);
            activatedOverlay = (FrameLayout) view.findViewById(R.id.image_activated);

            // When the aspect-ratio preference is off or headers are shown, the cell is a square
            // of itemWidth. resizeItem then leaves it alone.
            if(!AppPrefs.isUseAspectRatio() || adapter.areHeadersShown()) {
                view.setLayoutParams(new ViewGroup.LayoutParams((int) itemWidth, (int) itemWidth));
            }
            PureUtils.applyFonts(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                @SuppressLint("RestrictedApi")
                public void onClick(View clicked) {
                    // A true previous value means another click is being handled, so this one
                    // returns without resetting the flag.
                    if(clickInProgress.getAndSet(true)) return;

                    // The adapter's own item-click listener runs first. This handler opens or
                    // returns the photo only when that listener is absent or returns false.
                    if(adapter.mItemClickListener == null || !adapter.mItemClickListener.onItemClick(view, ImageViewHolder.this.getFlexibleAdapterPosition())) {
                        // This adapter position counts headers too, which is why the album index
                        // is looked up below instead of being used directly.
                        final ImageItem item = (ImageItem) adapter.getItem(ImageViewHolder.this.getFlexibleAdapterPosition());
                        if(item != null) {
                            // The viewer and the picker take the photo's index in the album; the
                            // grid may hold fewer photos (a filter) and headers.
                            int position = album.getPhotos().indexOf(item.getPhoto());

                            // indexOf gives -1 when the photo is not in the album's list. The flag
                            // is reset here because this return skips the reset at the end.
                            if(position < 0) {
                                clickInProgress.set(false);
                                return;
                            }

                            // In picker mode the file is scanned first. The Uri from the scan
                            // callback is returned as RESULT_OK data, and then the activity
                            // finishes.
                            if(App.getInstance().isImagePicker()){
                                String path = album.getPhotos().get(position).getPath();
                                MediaScanner.scanMediaFile(activity, path, new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String s, Uri uri) {
                                        Intent result = new Intent();
                                        result.setData(uri);
                                        activity.setResult(Activity.RESULT_OK, result);
                                        activity.finish();
                                    }
                                });
                            }else {
                                final int activityRequestCode = 123;
                                Intent intent = new Intent(activity, FullImageDisplayActivity.class);
                                // With a filter active, the album object goes through the App
                                // singleton and the viewer is told so through
                                // showing_nested_group. Otherwise the viewer gets the album path
                                // and the adapter's current filter as extras, plus the screen
                                // title when it is not empty.
                                if(activity.isFilterEnabled()) {
                                    App.getInstance().setSelectedAlbum(album);
                                    intent.putExtra("showing_nested_group", true);
                                } else {
                                    intent.putExtra("album", album.getPath());
                                    intent.putExtra("media_filter", (Serializable) adapter.getFilter(String.class));
                                    if(activity != null && !TextUtils.isEmpty(activity.getScreenTitle())) {
                                        intent.putExtra("albumFilter", activity.getScreenTitle());
                                    }
                                }
                                // position is the index in album.getPhotos(), not the adapter
                                // position.
                                intent.putExtra("position", position);
                                // Builds a shared-element transition from this thumbnail ImageView
                                // under the transition_string name.
                                ActivityOptionsCompat options = ActivityOptionsCompat
                                        .makeSceneTransitionAnimation(activity, image, activity.getString(R.string.transition_string));
                                activity.startActivityForResult(intent, activityRequestCode, options.toBundle());
                            }
                        }
                    }

                    // Reached on every path except the position < 0 return, which resets the flag
                    // on its own.
                    clickInProgress.set(false);
                }
            });
        }

        @Override
        public void scrollAnimators(List<Animator> animators, int position, boolean isScrolling) {
            super.scrollAnimators(animators, position, isScrolling);
        }
    }

    public ImageViewHolder newViewHolder(View view, FlexibleAdapter adapter) {
        return new ImageViewHolder(view, adapter);
    }

    public void resizeItem(FlexibleAdapter adapter, ImageViewHolder holder) {
        // Sizes the cell only when aspect ratio is on and headers are hidden, the exact reverse of
        // the constructor's square case.
        if(AppPrefs.isUseAspectRatio() && !adapter.areHeadersShown()) {
            if (aspectHeight == -1) {
                double aspectRatio = photo.getAspectRatio();
                // Worked example: itemWidth 300 and aspectRatio 1.5 give 300/1.5 + 300%1.5 = 200 +
                // 0 = 200. aspectRatio 0.25 gives 1200, which the next line caps at 600.
                double height = (itemWidth / aspectRatio + itemWidth % aspectRatio);
                // Heights above twice the width are capped at 2×itemWidth. With aspectRatio 0 the
                // sum above is NaN, so the cap test fails and the square fallback applies.
                aspectHeight = height > itemWidth * 2 ? itemWidth * 2 : aspectRatio == 0d ? itemWidth : height;
                AppLog.debug(tag, "width:%s height:%s ar:%s", itemWidth, aspectHeight, aspectRatio);
            }

            // The int casts truncate the pixel sizes toward zero.
            holder.itemView.setLayoutParams(new ViewGroup.LayoutParams((int) itemWidth, (int) aspectHeight));
        }
    }

    public void bindImage(FlexibleAdapter adapter, ImageViewHolder holder, int position, List payloads) {
        resizeItem(adapter, holder);
        RequestOptions requestOptions;

        // nextInt(3)+1 yields 1 to 3, and only 2 picks the dark placeholder, so about one bind in
        // three shows it.
        int rand = random.nextInt(3) + 1;
        int placeholder;
        if (rand == 2) {
            placeholder = R.drawable.placeholder_dark;
        } else {
            placeholder = R.drawable.placeholder_light;
        }

        // Control the cache-ability of each request
        if (photo.getMediaType() == MediaType.IMAGE) {
            // Images are decoded at the photo's stored thumbnail size and fitted inside the cell.
            // RESOURCE keeps the transformed result in Glide's disk cache.
            requestOptions = new RequestOptions()
                    .priority(Priority.NORMAL)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .fitCenter()
                    .placeholder(placeholder)
                    .error(placeholder)
                    .override(photo.getThumbWidth(), photo.getThumbHeight());

            Glide.with(this.activity)
                    .load(photo.getPath())
                    .apply(requestOptions)
                    .transition(DrawableTransitionOptions.withCrossFade(200))
                    .into(holder.image);
            // The badge is hidden for images because a reused holder may still show one from an
            // earlier GIF or video.
            holder.metadataIcon.setVisibility(View.GONE);
        } else if (photo.getMediaType() == MediaType.GIF) {
            // GIFs load asBitmap, so a still frame shows. It is centre-cropped to the square grid
            // size, and DATA caches the source bytes rather than the transformed result.
            requestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .priority(Priority.NORMAL)
                    .placeholder(placeholder)
                    .error(placeholder)
                    .centerCrop()
                    .override((int) App.getInstance().getGridSize(), (int) App.getInstance().getGridSize());

            Glide.with(this.activity)
                    .asBitmap()
                    .load(photo.getPath())
                    .apply(requestOptions)
                    .transition(BitmapTransitionOptions.withCrossFade(200))
                    .into(holder.image);

            holder.metadataIcon.setImageResource(R.drawable.gif_icon);
            holder.metadataIcon.setVisibility(View.VISIBLE);
        } else if (photo.getMediaType() == MediaType.VIDEO) {
            // Videos use the same fitCenter and RESOURCE options as images, but they are sized to
            // the square grid size instead of the thumbnail size.
            requestOptions = new RequestOptions()
                    .priority(Priority.NORMAL)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .fitCenter()
                    .placeholder(placeholder)
                    .error(placeholder)
                    .override((int) App.getInstance().getGridSize(), (int) App.getInstance().getGridSize());

            Glide.with(this.activity)
                    .load(photo.getPath())
                    .apply(requestOptions)
                    .transition(DrawableTransitionOptions.withCrossFade(200))
                    .into(holder.image);

            holder.metadataIcon.setImageResource(R.drawable.play_vector);
            holder.metadataIcon.setVisibility(View.VISIBLE);
        }

        // Overlay and tag icon are set both ways on every bind because holders are reused. A media
        // type other than the three above loads nothing and leaves the badge as an earlier bind
        // set it.
        if (adapter.isSelected(position)) {
            holder.activatedOverlay.setVisibility(View.VISIBLE);
        } else {
            holder.activatedOverlay.setVisibility(View.GONE);
        }

        if (photo.hasTags()) {
            holder.tagIcon.setVisibility(View.VISIBLE);
        } else {
            holder.tagIcon.setVisibility(View.GONE);
        }

    }

    public void unbindImage(FlexibleAdapter adapter, ImageViewHolder holder, int position) {
        super.unbindViewHolder(adapter, holder, position);
        // Clearing the request stops a pending load from landing in this holder after it is
        // rebound to another photo.
        Glide.with(activity).clear(holder.image);
        AppLog.debug(tag, "unbindViewHolder %s", position);
    }

    public HeaderItem getHeader(){
        return this.header;
    }

    @Override
    public boolean shouldNotifyChange(IFlexible filter) {
        return super.shouldNotifyChange(filter);
    }

    public void setHeaderItem(HeaderItem header){
        this.header = header;
    }

    public Photo getPhoto(){
        return photo;
    }

    @Override
    public boolean filter(Serializable query) {
        // The query argument is ignored; the activity's matches decides whether this photo passes.
        return activity.matches(photo);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.image_list_row;
    }
}
