/*
 * Shows geotagged photos from the media library as markers on a Google map, and opens a bottom
 * sheet with the photo when a marker is tapped. onCreate posts a delayed map request. After
 * another delay, onMapReady calls setupMarkerManager, which sorts the photos, fills the shared
 * markers list through updateMarkers and sets firstLatLng; the camera then moves there. Marker
 * taps reach onAnnotationClick, which selects the marker and fills the sheet. Closing the sheet by
 * dragging or with the back button runs the sheet callback, which deselects the marker. All posted
 * work runs on mainHandler, which onDestroy empties.
 */
package com.lanrovia.maps;

import app.GeoPoint;
import app.annotation.BaseAnnotation;
import app.annotation.MapAdapter;
import app.annotation.OnAnnotationClickListener;
import app.maps.GoogleMapAdapter;
import app.maps.MapsConversionsKt;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.util.DiffUtil;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.seltatra.lanrovia.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.lanrovia.App;
import seltatra.com.lanrovia.model.Photo;
import com.lanrovia.utils.AppLog;
import com.lanrovia.utils.AppPrefs;
import com.lanrovia.utils.PureUtils;

public class GoogleMapsActivity extends MapBaseActivity implements OnAnnotationClickListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    /**
     * Tag for AppLog calls, taken from the runtime class, so a subclass logs under its own name.
     */
    private final String logTag = getClass().getSimpleName();

    private BottomSheetBehavior bottomSheet;
    private TextView           titleView;
    private ImageView          imageView;
    /**
     * Annotation tapped last; its layer index points into markers. It stays set after the sheet
     * closes, so the next tap resets it again.
     */
    private BaseAnnotation     selectedMarker;
    /**
     * Geotagged photos, sorted newest first in place by setupMarkerManager.
     */
    public  List<Photo>        locations;
    private Handler            mainHandler;
    /**
     * Camera target: the position of the newest photo.
     */
    public  GeoPoint           firstLatLng;

    protected MarkerManager<GoogleMap> markerManager;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Must run before super.onCreate and setContentView so the inflated views pick up the
        // theme.
        setTheme(AppPrefs.getAlbumThemeResId());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.googlemaps_activity);
        // Has to follow setContentView, since it looks up the sheet's views by id.
        initBottomSheet();

        // Bound to the main looper, so every posted step may touch views and the map.
        mainHandler = new Handler(Looper.getMainLooper());

        final SupportMapFragment mapFragment = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map));

        showLoadingDialog("Fetching Map...");

        // The map is requested one second after the dialog appears; the map fragment then calls
        // onMapReady on this activity.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mapFragment.getMapAsync(GoogleMapsActivity.this);
            }
        }, 1000);

        // Logs a custom analytics event each time the screen is created.
        Answers.getInstance().logCustom(new CustomEvent("Google Maps"));
    }

    @Override
    protected void onDestroy() {
        // The map request and the camera and sheet steps posted here don't outlive the screen.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The map fragment's view, which MarkerManager attaches to.
     */
    View getMapView() {
        return getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    /**
     * Called once the map is ready; marker setup and the camera move wait another second on the
     * main handler.
     */
    @Override public void onMapReady(final GoogleMap googleMap) {

        mainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                setupMarkerManager(new GoogleMapAdapter(), googleMap);

                // firstLatLng is set only when at least one geotagged item exists. With none,
                // there is no camera move, and setupMarkerManager dismisses the dialog instead.
                if (firstLatLng!=null)
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(MapsConversionsKt.toLatLng(firstLatLng), 0), new GoogleMap.CancelableCallback() {
                        // Runs after the zoom to level 0 ends: the dialog closes, then the camera
                        // zooms to level 10 over 1000 ms.
                        @Override
                        public void onFinish() {
                            dismissLoadingDialog();
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(MapsConversionsKt.toLatLng(firstLatLng),10f),1000,null);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
            }
        }, 1000);
    }

    /**
     * Forwards a native marker tap to markerManager. Returning true tells the map the tap is
     * consumed, so it skips its default centering and info window.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public boolean onMarkerClick(Marker marker) {
        markerManager.onNativeClick(marker);
        return true;
    }

    /**
     * Builds the MarkerManager over the shared markers list, so the layer indices it reports are
     * positions in that list. Then it loads the geotagged photos and turns them into markers.
     */
    public void setupMarkerManager(MapAdapter<GoogleMap> mapAdapter, GoogleMap googleMap) {

        // markers is passed by reference; updateMarkers later fills this same list, and the
        // manager reads from it.
        markerManager = new MarkerManager<>(this, markers, mapAdapter);
        markerManager.attach(getMapView(), googleMap);
        markerManager.setOnAnnotationClickListener(this);

        List<MarkerData> markersList = new ArrayList<>();

        // Fetched again on each call; the sort below reorders this list in place.
        locations = App.getInstance().getMediaLoader().getPhotosWithLocation();

        if (locations.size()>0) {

            // newest first
            Collections.sort(locations, new Comparator(){
                public int compare(Object d1, Object d2)
                {
                    return compareByDate((Photo)d1, (Photo)d2);
                }
                // Compares date2 to date1, the reverse of natural order, so a later date sorts
                // before an earlier one.
                public int compareByDate(Photo date1,Photo date2){
                    return date2.getDate().compareTo(date1.getDate());
                }
            });

            for (Photo geoLocation : locations) {
                final MarkerData markerData = new MarkerData(geoLocation);
                markersList.add(markerData);
            }

            // After the sort, index 0 is the newest photo.
            firstLatLng = new GeoPoint(locations.get(0).getLatitude(), locations.get(0).getLongitude());

            // Replaces markers and sends the computed changes to markerManager through
            // applyDiffResult.
            updateMarkers(markersList);

        } else {
            dismissLoadingDialog();
            Toast.makeText(this, "No location information found in your media library!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    void applyDiffResult(DiffUtil.DiffResult diffResult) {
        diffResult.dispatchUpdatesTo(markerManager);
    }

    /**
     * Handles a tapped annotation. Its layer index is used as an index into markers. Marking the
     * entry selected and refreshing that index redraws its icon green.
     */
    @Override
    public boolean onAnnotationClick(final BaseAnnotation annotation) {
        // A tap while another marker is shown replaces it: the earlier one turns red again.
        if (selectedMarker != null) {
            markers.get(selectedMarker.getLayerIndex()).setSelected(false);
            markerManager.refresh(selectedMarker.getLayerIndex());
        }
        selectedMarker = annotation;

        final MarkerData marker = markers.get(annotation.getLayerIndex());
        marker.setSelected(true);
        markerManager.refresh(annotation.getLayerIndex());

        // The title shows the photo's source on the first line and its date on the second.
        titleView.setText(String.format("%s\n%s", marker.getLocation().getSource(), marker.getLocation().getDate()));

        // The image is 200 dp high, and its width is scaled by the aspect ratio. Example: if
        // dpToPx gives 400 and the ratio is 1.5, the width is 600.
        final int height = App.getInstance().dpToPx(200);
        final int width = (int)(height * marker.getLocation().getAspectRatio());
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.BELOW, titleView.getId());
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.CENTER_VERTICAL);

        final int margin = App.getInstance().dpToPx(20);
        params.topMargin = margin;
        params.leftMargin = margin;
        params.rightMargin = margin;
        params.bottomMargin = margin;

        imageView.setLayoutParams(params);

        // Glide decodes at exactly the view's size and keeps nothing in its disk cache.
        final RequestOptions requestOptions = new RequestOptions().override(width, height).diskCacheStrategy(DiskCacheStrategy.NONE);

        Glide.with(GoogleMapsActivity.this)
                .load(marker.getLocation().getPath())
                .apply(requestOptions)
                .into(imageView);

        // Raising the peek height from 0 lets the sheet show; it is then expanded at once.
        bottomSheet.setPeekHeight(App.getInstance().dpToPx(150));
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);

        return true;
    }

    /**
     * Looks up the sheet views and installs the callback that clears the selection whenever the
     * sheet collapses or hides.
     */
    private void initBottomSheet() {
        titleView = (TextView)findViewById(R.id.bottom_sheet_title);
        PureUtils.applyFonts(titleView);

        imageView = (ImageView)findViewById(R.id.bottom_sheet_image);

        bottomSheet = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));
        // Hideable, with a zero peek height, so a collapsed sheet shows nothing until a tap raises
        // it.
        bottomSheet.setHideable(true);
        bottomSheet.setPeekHeight(0);
        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override public void onStateChanged(View bottomSheet, int newState) {

                // Either state means the sheet was closed; the cleanup below hides it fully and
                // gives the marker back its own colour.
                if ((newState == BottomSheetBehavior.STATE_COLLAPSED) || (newState == BottomSheetBehavior.STATE_HIDDEN)) {

                    AppLog.debug(logTag, "newState: Collapsed");

                    // The cleanup runs 100 ms later on the main thread. It hides the sheet, clears
                    // the title, deselects and redraws the marker, resets the peek height to 0 and
                    // releases the loaded image.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            GoogleMapsActivity.this.bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
                            titleView.setText("");
                            markers.get(selectedMarker.getLayerIndex()).setSelected(false);
                            markerManager.refresh(selectedMarker.getLayerIndex());
                            GoogleMapsActivity.this.bottomSheet.setPeekHeight(0);
                            Glide.with(GoogleMapsActivity.this).clear(imageView);
                        }
                    }, 100);
                }
            }

            // For a hideable sheet, an offset of -1 means it has slid fully out of view; the same
            // delayed cleanup as in onStateChanged then runs.
            @Override public void onSlide(View bottomSheet, final float slideOffset) {
                AppLog.debug(logTag,"offset %s", slideOffset);

                if (slideOffset <= -1) {

                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            GoogleMapsActivity.this.bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
                            titleView.setText("");
                            markers.get(selectedMarker.getLayerIndex()).setSelected(false);
                            markerManager.refresh(selectedMarker.getLayerIndex());
                            GoogleMapsActivity.this.bottomSheet.setPeekHeight(0);
                            Glide.with(GoogleMapsActivity.this).clear(imageView);
                        }
                    }, 100);
                }
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // Back first hides an expanded sheet, which fires the sheet callback's cleanup; it leaves
        // the screen only when the sheet isn't expanded.
        if (bottomSheet.getState()==BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else {
            super.onBackPressed();
        }
    }
}
