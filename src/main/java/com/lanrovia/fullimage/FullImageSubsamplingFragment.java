/*
 * Shows one photo full screen, first as a Glide-loaded thumbnail in a PurePhotoView that also
 * serves as the shared-element transition view, then as a tiled, zoomable
 * SubsamplingScaleImageView. onCreateView postpones the enter transition and calls restoreState,
 * which loads the thumbnail; when the thumbnail is ready, the transition resumes on the next
 * pre-draw and onTransitionDone is posted. onTransitionDone starts the full-resolution load only
 * when the thumbnail is loaded, the fragment is the current pager item, the transition is done and
 * loading is not stopped. It is also called from setMenuVisibility, which sets the current-item
 * flag. Paging away recycles the full image and shows the thumbnail again, and a full-image load
 * error falls back to a larger Glide bitmap in the thumbnail view.
 */
package com.lanrovia.fullimage;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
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
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.seltatra.lanrovia.R;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import com.lanrovia.App;
import seltatra.com.lanrovia.model.Photo;
import com.lanrovia.utils.AppLog;
import com.lanrovia.utils.PureUtils;
import com.lanrovia.utils.AppEvent;
import seltatra.com.lanrovia.view.PurePhotoView;

/**
 * A fragment that displays a full size image. It has a thumbnail view used for the
 * transition, and a SubsamplingScaleImageView for zooming in so we can see as much detail as possible
 */
public class FullImageSubsamplingFragment extends FullImageFragment {
    /**
     * Low-resolution copy shown during the transition and whenever the full image is recycled or
     * has failed; it is the view returned by getTransitionView.
     */
    private PurePhotoView thumbView;
    /**
     * Tiled full-resolution view, filled only by onTransitionDone and recycled when the fragment
     * stops being the current item.
     */
    private SubsamplingScaleImageView fullImageView;
    /**
     * Main-thread handler used to post onTransitionDone after the thumbnail callback and to
     * schedule the debounced zoom reset.
     */
    private Handler handler;

    // Resets the zoom state of the full image, posted after a configuration change
    private Runnable resetStateTask = new Runnable() {
        @Override
        public void run() {
            AppLog.debug("SubSamplingFragment", "resetting state %s", item.getDisplayName());
            fullImageView.resetScaleAndCenter();
        }
    };

    public FullImageSubsamplingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The decor view lookup throws a NullPointerException if the fragment has no activity or
        // the activity has no window; that case is logged rather than rethrown.
        try {
            final View decorView = getActivity().getWindow().getDecorView();
            // Only logs the window size when system UI visibility changes, for example when
            // immersive mode is toggled.
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    AppLog.info("SubSamplingFragment", "Current height: %s Current width:%s", decorView.getHeight(), decorView.getWidth());
                }
            });
        } catch (NullPointerException e) {
            AppLog.errorWithCause("SubSamplingFragment", e, "NPE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The photo comes from the "photo" argument, and restoreState dereferences it at once, so
        // the argument must be set before the view is created.
        item = getArguments().getParcelable("photo");
        AppLog.debug("SubSamplingFragment", "onCreateView %s", item == null ? "" : item.getDisplayName());
        View rootView = inflater.inflate(
                R.layout.full_image_fragment_subsampling, container, false);


        // Holds back the shared-element enter transition until the thumbnail is drawn; the
        // pre-draw hook in the thumbnail listener releases it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            postponeEnterTransition();
        }

        handler = new Handler(Looper.getMainLooper());
        this.container = rootView.findViewById(R.id.full_image_background);
        fullImageView = rootView.findViewById(R.id.full_image);
        thumbView = rootView.findViewById(R.id.full_image_thumb);

        // Needs the three views bound above, because it attaches listeners to them and starts the
        // thumbnail load.
        restoreState();
        return rootView;
    }

    /**
     * Sets up the click listeners and loads the thumbnail
     */
    @Override
    protected void restoreState() {
        AppLog.debug("SubSamplingFragment", "setupPhotoView %s", item.getDisplayName());

        //add listeners
        fullImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof FullImageDisplayActivity) {
                    ((FullImageDisplayActivity) getActivity()).toggleImmersiveMode();
                }
            }
        });

        thumbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof FullImageDisplayActivity) {
                    ((FullImageDisplayActivity) getActivity()).toggleImmersiveMode();
                }
            }
        });

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof FullImageDisplayActivity) {
                    ((FullImageDisplayActivity) getActivity()).toggleImmersiveMode();
                }
            }
        });

        //load thumbView and setup for image transition
        AppLog.debug("SubSamplingFragment", "loadthumb: %s", item.getDisplayName());
        // Keeps the thumbnail's scale levels close to 1 while it only stands in for the full
        // image; onImageLoadError widens them when the thumbnail becomes the main view.
        thumbView.setScaleLevels(0.9f, 1.0f, 1.1f);

        // Decodes at the photo's stored thumbnail size, at high priority and without animation,
        // and caches the decoded, resized bitmap on disk.
        RequestOptions options = new RequestOptions().dontTransform()
                .dontAnimate().fitCenter().priority(Priority.HIGH)
                .override(item.getThumbWidth(), item.getThumbHeight())
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE);

        Glide.with(this)
                .asBitmap()
                .load(item.getPath())
                .apply(options)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        AppLog.errorWithCause("SubSamplingFragment", e, "Exception!");
                        // A missing file as the first root cause means the photo no longer exists.
                        // It is removed through the media loader, and a PhotosUpdated event
                        // carrying just this photo is posted so subscribers can drop it. Any other
                        // failure only shows its message.
                        if (e!= null && !e.getRootCauses().isEmpty() && e.getRootCauses().get(0) instanceof FileNotFoundException) {
                            App.getInstance().getMediaLoader().deletePhoto(item);
                            List<Photo> photos = new ArrayList<>();
                            photos.add(item);
                            org.greenrobot.eventbus.EventBus.getDefault().post(new AppEvent.PhotosUpdated(photos));
                            Toast.makeText(getActivity(), "media file not found!", Toast.LENGTH_LONG).show();
                            AppLog.debug("SubSamplingFragment", "exception loading:%s", item.getDisplayName());
                        } else if (e != null) {
                            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                        // Returning true tells Glide the failure is handled, so the target's own
                        // failure handling is skipped.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                                     DataSource dataSource, boolean isFirstResource) {
                        // Resumes the postponed enter transition on the first pre-draw after the
                        // bitmap is set, once the thumbnail has been laid out; the listener
                        // removes itself, so this happens once.
                        thumbView.getViewTreeObserver().addOnPreDrawListener(
                                new ViewTreeObserver.OnPreDrawListener() {
                                    @Override
                                    public boolean onPreDraw() {
                                        thumbView.getViewTreeObserver().removeOnPreDrawListener(this);
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                            startPostponedEnterTransition();
                                        }
                                        return true;
                                    }
                                });
                        AppLog.debug("SubSamplingFragment", "onResourceReady: thumb:  %s", item.getDisplayName());

                        // The thumbnail is loaded. Posted rather than called directly so
                        // onTransitionDone runs after this callback has returned.
                        thumbLoaded = true;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onTransitionDone();
                            }
                        });
                        // Returning false lets Glide go on to set the bitmap on thumbView.
                        return false;
                    }
                }).into(thumbView);
    }

    /**
     * Loads the full image once the thumbnail is loaded, the fragment is the visible
     * item and the transition is done
     */
    @Override
    protected void onTransitionDone() {

        AppLog.debug("SubSamplingFragment", "loadFullImage thumbLoaded %s, fragmentVisible %s transitionDone %s photo %s",
                thumbLoaded, isCurrentItem, transitionDone, item.getDisplayName());

        // Each flag is set in a different place: thumbLoaded by the thumbnail callback,
        // isCurrentItem by setMenuVisibility, and transitionDone and stopped outside this class.
        // If any condition fails, the full image stays unloaded until a later call.
        if (!thumbLoaded || !isCurrentItem || !transitionDone || stopped) {
            AppLog.debug("SubSamplingFragment", "photo %s loadFullImage, returning", item.getDisplayName());
            return;
        }

        AppLog.debug("SubSamplingFragment", "loadFullImage %s", item.getDisplayName());

        // On low-RAM devices a minimum density of 160 dpi is applied, which limits how far the
        // view can zoom in.
        if (PureUtils.isLowRamDevice(getActivity())) {
            fullImageView.setMinimumDpi(160);
        }
        //support rotation
        fullImageView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);

        fullImageView.setBackground(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        //set listeners
        fullImageView.setVisibility(View.VISIBLE);
        // Most image events only log; onImageLoaded finalises the zoom settings and
        // onImageLoadError switches to the thumbnail fallback.
        fullImageView.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
            @Override
            public void onReady() {
                AppLog.debug("SubSamplingFragment", "loadFullImage: %s onReady", item.getDisplayName());
            }

            @Override
            public void onImageLoaded() {
                AppLog.debug("SubSamplingFragment", "loadFullImage: %s onImageLoaded", item.getDisplayName());
                fullImageView.setDebug(false);
                fullImageView.setDoubleTapZoomStyle(2);
                fullImageView.setDoubleTapZoomDuration(500);

                // Zoom limits are relative to the fit-to-screen scale, floored at 1. A min scale
                // of 0.25 gives a double-tap zoom of 4 and a max of 12, while a min scale of 2
                // gives 8 and 24.
                float minScale = fullImageView.getMinScale();
                if (minScale < 1.0f) {
                    minScale = 1.0f;
                }
                fullImageView.setDoubleTapZoomScale(minScale * 4.0f);
                fullImageView.setMaxScale(12 * minScale);
                fullImageView.resetScaleAndCenter();
                // The thumbnail is hidden only now, so it stays visible until the full image has
                // loaded.
                thumbView.setVisibility(View.GONE);
            }

            @Override
            public void onPreviewLoadError(Exception e) {
                AppLog.debug("SubSamplingFragment", "loadFullImage: %s onPreviewLoadError", item.getDisplayName());

            }

            @Override
            public void onImageLoadError(Exception e) {
                AppLog.debug("SubSamplingFragment", "loadFullImage: onImageLoadError %s", item.getDisplayName());
                // Swaps back to the thumbnail view as the fallback and raises its zoom levels to
                // 1, 6 and 24 so the image can still be inspected closely.
                fullImageView.setVisibility(View.GONE);
                thumbView.setVisibility(View.VISIBLE);
                thumbView.setScaleLevels(1.0f, 6.0f, 24.0f);

                // Reloads the same path at ARGB_8888 quality, scaled by the photo's own size
                // multiplier, at immediate priority; the listener returns false in both cases, so
                // Glide's default handling applies.
                RequestOptions options = new RequestOptions()
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .dontTransform()
                        .dontAnimate().fitCenter().priority(Priority.IMMEDIATE)
                        .sizeMultiplier(item.getScale())
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE);

                Glide.with(FullImageSubsamplingFragment.this)
                        .asBitmap()
                        .load(item.getPath())
                        .apply(options)
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                                             DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        }).into(thumbView);

            }

            @Override
            public void onTileLoadError(Exception e) {
                AppLog.debug("SubSamplingFragment", "loadFullImage: onTileLoadError %s", item.getDisplayName());

            }

            @Override
            public void onPreviewReleased() {
                AppLog.debug("SubSamplingFragment", "loadFullImage: onPreviewReleased %s", item.getDisplayName());

            }
        });

        //Load uri.
        fullImageView.setImage(ImageSource.uri(item.getPath()));
    }

    /**
     * Resets the zoom state shortly after a configuration change, such as a screen rotation
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only resets once the thumbnail has loaded, the fragment is the current item and it
        // is not stopped. Removing the pending task first means a burst of changes leaves one
        // reset, 250 ms after the last.
        if (thumbLoaded && isCurrentItem && !stopped) {
            handler.removeCallbacks(resetStateTask);
            handler.postDelayed(resetStateTask, 250);
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // The pager can call this before onCreateView has bound the views and read the photo, so
        // the method returns early in that case.
        if (fullImageView == null || item == null) {
            AppLog.debug("SubSamplingFragment", "setMenuVisibility: preconditions null");
            return;
        }

        AppLog.debug("SubSamplingFragment", "setMenuVisibility: menuvisible %s , %s", menuVisible, item.getDisplayName());

        // Menu visibility marks the pager's current item; becoming current retries the full-image
        // load.
        isCurrentItem = menuVisible;
        //check if we are the current viewPager item
        if (isCurrentItem) {
            onTransitionDone();

        } else { //not current viewPager item
            AppLog.debug("SubSamplingFragment", "recycling %s", item.getDisplayName());
            // Leaving the current item frees the decoded tiles and shows the thumbnail again, so
            // an off-screen page holds only the small bitmap.
            thumbView.setVisibility(View.VISIBLE);
            fullImageView.setBackground(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            fullImageView.recycle();
            fullImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void markBackPressed() {
        // Hides the full image before the base class handles back, leaving the thumbnail, which is
        // the transition view, on screen.
        fullImageView.setVisibility(View.GONE);
        super.markBackPressed();
    }

    @Override
    protected void stopLoading() {
        // Cancels the thumbnail request and frees the full image's tiles.
        Glide.with(this).clear(thumbView);
        fullImageView.recycle();
    }

    @Override
    protected void releaseViews() {
        // Detaches every listener so that late callbacks do not reach this fragment after its
        // views are released.
        fullImageView.setOnImageEventListener(null);
        fullImageView.setOnClickListener(null);
        container.setOnClickListener(null);
        thumbView.setOnClickListener(null);
    }

    /**
     * Rotates the full image by a further 90 degrees on each call, wrapping back to 0.
     */
    @Override
    public void rotate() {
        // Hides the thumbnail so only the rotated full image shows, and resets zoom before
        // changing the orientation.
        thumbView.setVisibility(View.GONE);
        fullImageView.resetScaleAndCenter();
        // quarterTurns counts calls modulo four: the values 0, 1 and 2 set 90, 180 and 270
        // degrees. A fourth call sets 0 degrees, and the -1 plus the increment below return the
        // counter to 0.
        if (quarterTurns == 0) {
            fullImageView.setOrientation(90);
        } else if (quarterTurns == 1) {
            fullImageView.setOrientation(180);
        } else if (quarterTurns == 2) {
            fullImageView.setOrientation(270);
        } else {
            fullImageView.setOrientation(0);
            quarterTurns = -1;
        }
        quarterTurns ++;
    }

    @Override
    public void onDrag(float progress) {
        // Drag progress shrinks both views: a progress of 0.3 gives a scale of 0.7 and a
        // transparent background, while 0 restores full size on black.
        float alpha = 1.0f  - progress;
        AppLog.debug("SubSamplingFragment", "progress:%s alpha:%s", progress, alpha);
        // Catches the NullPointerException raised when the fragment has lost its activity during
        // the drag.
        try {
            fullImageView.setScaleY(alpha);
            fullImageView.setScaleX(alpha);
            thumbView.setScaleY(alpha);
            thumbView.setScaleX(alpha);

            if (alpha != 1.0f) {
                container.setBackgroundColor(getActivity().getResources().getColor(android.R.color.transparent));
            } else {
                container.setBackgroundColor(getActivity().getResources().getColor(android.R.color.black));
            }
        } catch (NullPointerException e) {
            AppLog.errorWithCause("SubSamplingFragment", e, "NPE");
        }
    }

    @Override
    public View getTransitionView() {
        return thumbView;
    }
}
