/*
 * Shows an animated GIF full screen in two stages. Glide first puts a square bitmap thumbnail in
 * thumbView, then a GifDrawable decoded from the file path plays in a second view. Playback starts
 * only once the inherited flags thumbLoaded, isCurrentItem and transitionDone are all set; the
 * thumbnail callback and setMenuVisibility each retry it through onTransitionDone. Leaving the
 * page stops playback and brings back the thumbnail, which is also the shared-element view.
 * Buttons halve or double the speed, and an event bus flag shows or hides those buttons.
 */
package com.lanrovia.fullimage;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.seltatra.lanrovia.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.droidsonroids.gif.GifDrawable;

import com.lanrovia.App;
import seltatra.com.lanrovia.model.Photo;
import com.lanrovia.utils.AppLog;
import com.lanrovia.utils.MediaType;
import com.lanrovia.utils.PureUtils;
import com.lanrovia.utils.AppEvent;
import seltatra.com.lanrovia.view.PurePhotoView;

public class GifFullImageFragment extends FullImageFragment {

    public static final String TAG2 = "b";

    private ImageView decreaseSpeedButton;

    private ImageView increaseSpeedButton;

    private TextView speedInfo;

    private LinearLayout speedControl;

    private GifDrawable gifDrawable;

    private PurePhotoView thumbView;

    private PurePhotoView fullGifView;

    /**
     * Current playback rate, which the button checks in onTransitionDone keep between 0.125 and 8.
     */
    private float speed=1.0f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        final View decorView= getActivity().getWindow().getDecorView();

        // This listener only logs the decor view size on each system UI visibility change; it does
        // not change the layout.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                AppLog.info(TAG2,"Current height: %s Current width:%s",decorView.getHeight(),decorView.getWidth());
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup menuContainer, Bundle savedInstanceState) {

        // Read first, because restoreState and every later callback use item.
        item = getArguments().getParcelable("photo");

        AppLog.debug(TAG2, "onCreateView %s", item.getDisplayName());

        View gifLayout=inflater.inflate(R.layout.full_image_fragment_gif, menuContainer, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Postponed only for items not typed GIF; the thumbnail's pre-draw hook later calls
            // startPostponedEnterTransition.
            if(item.getMediaType()!=MediaType.GIF){
                postponeEnterTransition();
            }
        }

        // EventBus rejects registering the same subscriber twice, and onCreateView runs again
        // whenever the view is recreated.
        if(!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }

        speedControl=(LinearLayout)gifLayout.findViewById(R.id.speed_control);
        speedInfo=(TextView)gifLayout.findViewById(R.id.speed_info);
        decreaseSpeedButton=(ImageView)gifLayout.findViewById(R.id.decrease_speed);
        increaseSpeedButton=(ImageView)gifLayout.findViewById(R.id.increase_speed);


        // Bottom padding of twice the navigation bar height lifts the speed buttons clear of that
        // bar.
        speedControl.setPadding(0,0,0, 2 * PureUtils.getNavigationBarHeight());

        container = (ViewGroup) gifLayout.findViewById(R.id.full_image_background);
        thumbView = (PurePhotoView) gifLayout.findViewById(R.id.full_image_thumb);
        fullGifView =(PurePhotoView)gifLayout.findViewById(R.id.full_image_gif);

        // The views must be bound before this call, because restoreState loads into thumbView and
        // sets listeners on all three views.
        restoreState();

        return gifLayout;
    }

    @Override
    protected void restoreState(){

        AppLog.debug(TAG2, "setupPhotoView, %s", item.getDisplayName());

        // The thumbnail is a square the size of a grid cell, with no transform and no animation.
        final RequestOptions thumbOptions=new RequestOptions()
                .override((int)App.getInstance().getGridSize(),(int)App.getInstance().getGridSize()).dontTransform().dontAnimate();

        Glide.with(this).asBitmap()
                .load(item.getPath()).apply(thumbOptions).listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                AppLog.errorWithCause(TAG2, e, "Exception!");
                // When the first root cause is a missing file, the photo is removed from the media
                // loader and PhotosUpdated is posted with a one-item list. Any other failure that
                // has a cause shows that cause in a toast.
                if (e != null && !e.getRootCauses().isEmpty() && e.getRootCauses().get(0) instanceof FileNotFoundException) {
                    App.getInstance().getMediaLoader().deletePhoto(item);
                    List<Photo> photoList = new ArrayList<Photo>();
                    photoList.add(item);
                    EventBus.getDefault().post(new AppEvent.PhotosUpdated(photoList));

                    Toast.makeText(getActivity(), "media file not found!", Toast.LENGTH_LONG).show();
                    AppLog.debug(TAG2, "exception loading:%s", item.getDisplayName());
                } else if (e != null && e.getCause() != null) {
                    Toast.makeText(getActivity(), e.getCause().toString(), Toast.LENGTH_LONG).show();
                }
                // Returning true tells Glide the failure is handled, so the target's own error
                // handling is skipped.
                return true;
            }

            @Override
            public boolean onResourceReady(final Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {

                // One-shot hook: on the next pre-draw, after the bitmap is in place, it removes
                // itself and then starts the postponed enter transition.
                thumbView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        thumbView.getViewTreeObserver().removeOnPreDrawListener(this);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            startPostponedEnterTransition();
                        }

                        return true;
                    }
                });
                AppLog.debug(TAG2, "onResourceReady: thumb:  %s", item.getDisplayName());
                thumbLoaded = true;
                // thumbLoaded is set first, so this call can pass the gate if the page is current
                // and its transition has finished.
                onTransitionDone();



                // False lets Glide set the bitmap into thumbView as usual.
                return false;
            }
        }).into(thumbView);

        fullGifView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() instanceof FullImageDisplayActivity) {
                    ((FullImageDisplayActivity) getActivity()).toggleImmersiveMode();
                }
            }
        });

        thumbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() instanceof FullImageDisplayActivity) {
                    ((FullImageDisplayActivity) getActivity()).toggleImmersiveMode();
                }
            }
        });

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() instanceof FullImageDisplayActivity) {
                    ((FullImageDisplayActivity) getActivity()).toggleImmersiveMode();
                }
            }
        });

    }

    @Override
    protected void onTransitionDone(){
        AppLog.debug(TAG2, "loadFullImage thumbLoaded %s, fragmentVisible %s transitionDone %s photo %s", thumbLoaded, isCurrentItem,
                transitionDone, item.getDisplayName());

        // Example: a page swiped past while its thumbnail is still loading has isCurrentItem false
        // and returns here; a later setMenuVisibility(true) calls again.
        if (!thumbLoaded || !isCurrentItem || !transitionDone) {
            AppLog.debug(TAG2, "photo %s loadFullImage, returning", item.getDisplayName());
            return;
        }

        try {

            fullGifView.setVisibility(View.VISIBLE);
            // The decoded drawable is kept and restarted on later calls until releaseViews
            // recycles it.
            if (gifDrawable == null) {
                gifDrawable = new GifDrawable(item.getPath());
            }

            fullGifView.setImageDrawable(gifDrawable);

            gifDrawable.start();

            // Halves the playback speed
            decreaseSpeedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Trace from 1.0: 0.5, 0.25, then 0.125, where the check fails, so 0.125 is
                    // the floor. The label then reads, for example, "0.5X".
                    if(gifDrawable!=null && speed >=0.25) {
                        speed = speed / 2;
                        speedInfo.setText(String.format("%sX",speed));
                        gifDrawable.setSpeed(speed);
                    }
                }
            });

            // Doubles the playback speed
            increaseSpeedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Trace from 1.0: 2, 4, then 8, where the check fails, so 8 is the ceiling.
                    if(gifDrawable!=null && speed <=4.0f) {
                        speed = speed * 2;
                        speedInfo.setText(String.format("%sX",speed));
                        gifDrawable.setSpeed(speed);
                    }
                }
            });

            // Reached only after a successful decode, so on IOException the thumbnail stays
            // visible.
            thumbView.setVisibility(View.GONE);
        } catch (IOException e) {
            AppLog.errorWithCause(TAG2, e, "IOException");
            Toast.makeText(getActivity(), "not a valid Gif format!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void markBackPressed() {
        // The thumbnail is the transition view, so it is made visible again before the back
        // handling runs.
        thumbView.setVisibility(View.VISIBLE);
        fullGifView.setVisibility(View.GONE);
        super.markBackPressed();
    }

    @Override
    public void setMenuVisibility(final boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Before onCreateView binds the views and item, this returns early and leaves
        // isCurrentItem unchanged.
        if (fullGifView == null || thumbView == null || item == null) {
            AppLog.debug(TAG2, "setMenuVisibility: preconditions null");
            return;
        }
        AppLog.debug(TAG2, "setMenuVisibility: menuvisible %s , %s", menuVisible,  item.getDisplayName());
        // menuVisible is taken as whether this page is the current one.
        isCurrentItem = menuVisible;
        if (menuVisible) {
            onTransitionDone();
        } else {
            thumbView.setVisibility(View.VISIBLE);

            // Leaving the page only stops the drawable without releasing it, and the next
            // onTransitionDone starts the same drawable again.
            if(gifDrawable!=null && gifDrawable.isPlaying()){
                gifDrawable.stop();
            }

            fullGifView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void stopLoading() {
        if (thumbView != null) {
            Glide.with(this).clear(thumbView);
        }
    }

    @Override
    protected void releaseViews(){

        // If a view is still null, it throws here and the catch ends the method, so the steps
        // after it in the block are skipped.
        try {
            fullGifView.setOnClickListener(null);
            container.setOnClickListener(null);
            thumbView.setOnClickListener(null);

            if (gifDrawable != null) {
                gifDrawable.recycle();
                // A recycled drawable cannot draw again; the next load decodes a new one.
                gifDrawable = null;
            }
        }catch (NullPointerException e){
        }
    }

    /**
     * quarterTurns counts the calls here. Each call turns the GIF a further 90 degrees.
     */
    @Override
    public void rotate(){
        // Rotates the live view directly with no reload, resetting zoom to 1 before each turn;
        // quarterTurns is not read elsewhere in this class.
        thumbView.setVisibility(View.GONE);
        fullGifView.setScale(1.0f);
        fullGifView.setRotationBy(90);
        quarterTurns++;
    }

    @Override
    public void onDrag(float progress){
        // Drag progress maps straight to scale. Example: progress 0.25 gives scale 0.75 and a
        // transparent background; only progress 0 gives scale 1 and black.
        float alpha = 1 - progress;

        AppLog.debug(TAG2, "progress: %s alpha %s", progress, alpha);

        try {
            thumbView.setScaleX(alpha);
            thumbView.setScaleY(alpha);


            fullGifView.setScaleX(alpha);
            fullGifView.setScaleY(alpha);

            if (alpha != 1.0f) {
                container.setBackgroundColor(getActivity().getResources().getColor(android.R.color.transparent));
            } else {
                container.setBackgroundColor(getActivity().getResources().getColor(android.R.color.black));
            }
        } catch (NullPointerException e) {
            // Reached when the activity is gone or the views are unbound during a drag; that drag
            // frame is only logged.
            AppLog.errorWithCause(TAG2, e, "NPE");
        }
    }

    @Override
    public View getTransitionView() {
        // The adapter passes this view to the shared-element callback when the page becomes
        // primary.
        return thumbView;
    }


    @Subscribe
    public void onMessageEvent(AppEvent.FlagChanged event) {
        AppLog.debug(TAG2, "onMessageEvent: ShowHideInfobar:%s",event.getFlag());
        // Needs speedControl to be bound, which onCreateView does just after registering for
        // events.
        if(!event.getFlag()){
            speedControl.setVisibility(View.GONE);
        }else{
            speedControl.setVisibility(View.VISIBLE);
        }
    }

}
