/*
 * Shows a still photo full screen in two stages. A small Glide thumbnail appears in thumbView,
 * then a full-resolution bitmap in the zoomable fullView replaces it once decoded. The full load
 * runs only when thumbLoaded, isCurrentItem and transitionDone are all true; the thumbnail
 * callback, setMenuVisibility and rotate each retry it. Leaving the page clears the full request
 * and shows the thumbnail again, which is also the shared-element view. Rotation works by
 * reloading with a rotate transform built from quarterTurns, and a configuration change resets the
 * zoom after a short delay.
 */
package com.lanrovia.fullimage;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.seltatra.lanrovia.R;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import com.lanrovia.App;
import seltatra.com.lanrovia.model.Photo;
import com.lanrovia.utils.AppLog;
import com.lanrovia.utils.MediaType;
import com.lanrovia.utils.RotateTransformation;
import com.lanrovia.utils.AppEvent;
import seltatra.com.lanrovia.view.PurePhotoView;

public class PhotoViewFullImageFragment extends FullImageFragment {

    private PurePhotoView thumbView;

    private PurePhotoView fullView;

    /**
     * Main-thread handler, used only to delay resetScaleTask.
     */
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        final View decorView= getActivity().getWindow().getDecorView();

        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                AppLog.info(TAG,"Current height: %s Current width:%s",decorView.getHeight(),decorView.getWidth());
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup menuContainer, Bundle savedInstanceState) {

        item = getArguments().getParcelable("photo");

        AppLog.debug(TAG, "onCreateView %s", item.getDisplayName());

        // GIF items get a different layout here; both layouts must supply the same three view ids.
        View fullImageLayout=inflater.inflate(item.getMediaType()==MediaType.GIF?R.layout.gif_fragment:
                R.layout.full_image_fragment_photoview, menuContainer, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Always postponed on Lollipop and up; the thumbnail's pre-draw hook releases it.
            postponeEnterTransition();
        }

        handler =  new Handler(Looper.getMainLooper());

        container = (ViewGroup) fullImageLayout.findViewById(R.id.full_image_background);
        thumbView = (PurePhotoView) fullImageLayout.findViewById(R.id.full_image_thumb);
        fullView = (PurePhotoView) fullImageLayout.findViewById(R.id.full_image);

        // Runs only after all three views are bound, because it loads into them and sets listeners
        // on them.
        setupPhotoViews();

        return fullImageLayout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reset the zoom shortly after the configuration change
        handler.removeCallbacks(resetScaleTask);
        // Removing the pending task first makes this a debounce: several changes within 250 ms
        // give a single reset, 250 ms after the last one.
        handler.postDelayed(resetScaleTask, 250);
    }

    private Runnable resetScaleTask = new Runnable() {
        @Override
        public void run() {
            // Skips the reset until the full image can be shown, and while the fragment is marked
            // stopped.
            if (thumbLoaded && isCurrentItem && !stopped) {
                fullView.setScale(1.0f);
            }
        }
    };

    private void setupPhotoViews() {
        AppLog.debug(TAG, "setupPhotoView, %s", item.getDisplayName());

        restoreState();

        // A single clickListener instance is shared by all three views.
        thumbView.setOnClickListener(clickListener);
        fullView.setOnClickListener(clickListener);
        container.setOnClickListener(clickListener);
    }

    @Override
    protected void restoreState(){
        AppLog.debug(TAG, "loadthumb:%s", item.getDisplayName());
        // Clears any earlier thumbnail request and bitmap on this view before loading again.
        Glide.with(this).clear(thumbView);
        // Thumbnail zoom is limited to the range 0.9 to 1.1, so it barely zooms.
        thumbView.setScaleLevels(0.9f, 1.0f, 1.1f);

        // Decoded at the stored thumbnail size with fitCenter, no hardware bitmap config and top
        // priority; the decoded resource is disk-cached.
        final RequestOptions thumbOptions=new RequestOptions()
                .disallowHardwareConfig().diskCacheStrategy(DiskCacheStrategy.RESOURCE).fitCenter().priority(Priority.IMMEDIATE).override(item.getThumbWidth(),
                item.getThumbHeight());

        Glide.with(this).asBitmap()
                .load(item.getPath()).apply(thumbOptions).listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                AppLog.errorWithCause(TAG, e, "Exception!");
                // When the first root cause is a missing file, the activity is finished, the photo
                // is removed from the media loader and PhotosUpdated is posted with just that
                // photo. The toast still uses the finishing activity. Other failures that have a
                // cause show the whole exception text.
                if (e != null && !e.getRootCauses().isEmpty() && e.getRootCauses().get(0) instanceof FileNotFoundException) {
                    getActivity().finish();
                    App.getInstance().getMediaLoader().deletePhoto(item);
                    List<Photo> photoList = new ArrayList<Photo>();
                    photoList.add(item);
                    EventBus.getDefault().post(new AppEvent.PhotosUpdated(photoList));

                    Toast.makeText(getActivity(), "media file not found!", Toast.LENGTH_LONG).show();
                    AppLog.debug(TAG, "exception loading:%s", item.getDisplayName());
                } else if (e != null && e.getCause() != null) {
                    Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                }
                // True marks the failure as handled, so Glide skips the target's own error
                // handling.
                return true;
            }

            @Override
            public boolean onResourceReady(final Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {

                // One-shot hook: it removes itself on the first pre-draw and only then starts the
                // postponed enter transition.
                thumbView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        thumbView.getViewTreeObserver().removeOnPreDrawListener(this);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            PhotoViewFullImageFragment.this.startPostponedEnterTransition();
                        }

                        return true;
                    }
                });
                AppLog.debug(TAG, "onResourceReady: thumb:  %s", item.getDisplayName());
                thumbLoaded = true;

                // onTransitionDone also checks isCurrentItem; this outer check only avoids a call
                // that would return at once.
                if (isCurrentItem) {
                    onTransitionDone();
                }

                return false;
            }
        }).into(thumbView);

    }

    @Override
    public void onTransitionDone() {
        AppLog.debug(TAG, "loadFullImage thumbLoaded %s, fragmentVisible %s transitionDone %s photo %s", thumbLoaded, isCurrentItem,
                transitionDone, item.getDisplayName());

        // Example: the thumbnail is loaded and the page is current, but transitionDone is still
        // false, so nothing loads until a later call.
        if (!thumbLoaded || !isCurrentItem ||!transitionDone) {
            AppLog.debug(TAG, "photo %s loadFullImage, returning", item.getDisplayName());
            return;
        }

        AppLog.debug(TAG, "loadFullImage %s", item.getDisplayName());

        // These zoom levels apply to fullView only: medium 6x and maximum 24x, with 500 ms zoom
        // animations.
        fullView.setMaximumScale(24.0f);
        fullView.setMediumScale(6.0f);
        fullView.setZoomTransitionDuration(500);

        // The full view is decoded in ARGB_8888
        final RequestOptions fullOptions = new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888).priority(Priority.IMMEDIATE)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE).sizeMultiplier(item.getScale());

        // A non-zero quarterTurns adds a rotation of -quarterTurns * 90 degrees and replaces the
        // disk cache strategy. A value of 1 gives -90 and 2 gives -180.
        if (quarterTurns != 0) {
            // With NONE, the rotated bitmap is neither read from nor written to the disk cache, so
            // each turn decodes from the file again.
            fullOptions.transform(new RotateTransformation(getContext(), -quarterTurns * 90.0f)).diskCacheStrategy(DiskCacheStrategy.NONE);
        }

        // sizeMultiplier scales the decoded size by item.getScale(), and Glide rejects a value
        // outside 0 to 1.
        Glide.with(this).asBitmap().load(item.getPath())
                .apply(fullOptions).listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onResourceReady(final Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {

                AppLog.debug(TAG, "onResourceReady: full:  %s", item.getDisplayName());
                // The swap to the full view happens only once its bitmap is ready, so the
                // thumbnail covers the decode time. Returning false lets Glide set the bitmap.
                fullView.setVisibility(View.VISIBLE);
                thumbView.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                // False passes the failure on to the target; the thumbnail stays shown because no
                // swap happens.
                return false;
            }
        }).into(fullView);
    }

    @Override
    public void markBackPressed(){
        // The thumbnail is shown again before the back handling, because it is the shared-element
        // view.
        thumbView.setVisibility(View.VISIBLE);
        fullView.setVisibility(View.GONE);
        super.markBackPressed();
    }

    @Override
    public void setMenuVisibility(final boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Before onCreateView binds the views and item, the call returns early and leaves
        // isCurrentItem as it was.
        if (fullView == null || thumbView == null || item == null) {
            AppLog.debug(TAG, "setMenuVisibility: preconditions null");
            return;
        }
        AppLog.debug(TAG, "setMenuVisibility: menuvisible %s , %s", menuVisible, item.getDisplayName());
        isCurrentItem = menuVisible;
        if (isCurrentItem) {
            onTransitionDone();
        } else {
            thumbView.setVisibility(View.VISIBLE);
            // Clearing cancels or releases the full bitmap of a page that is no longer current;
            // the next visit loads it again.
            Glide.with(this).clear(fullView);

            fullView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void stopLoading() {
        // Both views must be bound; otherwise neither request is cleared.
        if (thumbView != null && fullView != null) {
            Glide.with(this).clear(thumbView);
            Glide.with(this).clear(fullView);
        }
    }

    @Override
    protected void releaseViews(){
        // Expects all three views to have been bound by onCreateView.
        thumbView.setOnClickListener(null);
        fullView.setOnClickListener(null);
        container.setOnClickListener(null);
    }

    @Override
    public void rotate(){
        // Each call advances quarterTurns by one and reloads, so the full image gets a further -90
        // degrees. The reload still has to pass the checks in onTransitionDone.
        thumbView.setVisibility(View.GONE);
        quarterTurns++;

        onTransitionDone();
    }

    @Override
    public void onDrag(float progress){

        // Example: progress 0.3 gives scale 0.7 on both views and a transparent background; only
        // progress 0 restores black.
        float scale = 1 - progress;
        AppLog.debug(TAG, "progress:%s scale:%s", progress, scale);

        try {
            thumbView.setScaleY(scale);
            fullView.setScaleY(scale);

            thumbView.setScaleX(scale);
            fullView.setScaleX(scale);

            if (scale != 1.0f) {
                container.setBackgroundColor(getActivity().getResources().getColor(android.R.color.transparent));
            } else {
                container.setBackgroundColor(getActivity().getResources().getColor(android.R.color.black));
            }
        } catch (NullPointerException e) {
            // Reached when the activity or the views are gone during a drag; that drag frame is
            // only logged.
            AppLog.errorWithCause(TAG, e, "NPE");
        }
    }

    @Override
    public View getTransitionView() {
        // Returned to the adapter, which hands it to the shared-element callback when this page
        // becomes primary.
        return thumbView;
    }

    /**
     * One instance serves thumbView, fullView and container; a tap toggles immersive mode only
     * inside FullImageDisplayActivity.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getActivity() instanceof FullImageDisplayActivity) {
                ((FullImageDisplayActivity) getActivity()).toggleImmersiveMode();
            }
        }
    };

}
