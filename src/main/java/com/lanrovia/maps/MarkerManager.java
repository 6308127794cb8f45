/*
 * Turns the shared MarkerData list into map annotations. Each layer index the base manager passes
 * in is a position in that list and is used to read the marker's position, title and icon. Icons
 * come from one of three drawables chosen by colour, and the selected flag takes precedence over
 * the stored colour. updateAnnotation swaps the icon and title in place when an index is
 * refreshed.
 */
package com.lanrovia.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.seltatra.lanrovia.R;

import java.util.List;

import app.AnnotationManager;
import app.annotation.BaseAnnotation;
import app.annotation.MapAdapter;
import app.annotation.MarkerAnnotation;

public class MarkerManager<M> extends AnnotationManager<M> {

    /**
     * The same list instance the activity fills; it is read here, not copied, so changes show on
     * the next create or update.
     */
    private final List<MarkerData> markerData;

// --------------------------- CONSTRUCTORS ---------------------------

    public MarkerManager(Context context, List<MarkerData> markerData, MapAdapter<M> mapAdapter) {
        super(context, mapAdapter);
        this.markerData = markerData;
    }

// -------------------------- OTHER METHODS --------------------------

    @Override
    public BaseAnnotation createAnnotation(MapAdapter<M> mapAdapter, int layerIndex, int clusterIndex) {
        final MarkerData marker = markerData.get(layerIndex);
        return mapAdapter.createAnnotation(marker.getLatLng(), createIcon(marker), marker.getTitle());
    }

    @Override
    public void updateAnnotation(BaseAnnotation annotation, int layerIndex, Object argument) {
        if (annotation instanceof MarkerAnnotation) {
            final MarkerData marker = markerData.get(layerIndex);
            final MarkerAnnotation markerAnnotation = (MarkerAnnotation)annotation;
            markerAnnotation.setIcon(createIcon(marker));
            markerAnnotation.setTitle(marker.getTitle());
        }
    }

    @Override
    protected int getItemCount() {
        return markerData.size();
    }

    private Bitmap createIcon(MarkerData data) {
        final MarkerData.MarkerColour colour;
        final MarkerData.MarkerColour originalColour = data.getColour();

        // selected markers are always shown green
        if (data.isSelected()) {
            colour = MarkerData.MarkerColour.GREEN;
        } else {
            colour = originalColour;
        }

        final Drawable markerIcon;
        switch (colour) {
            case RED:
                markerIcon = ContextCompat.getDrawable(getContext(), R.drawable.marker_red);
                break;
            case GREEN:
                markerIcon = ContextCompat.getDrawable(getContext(), R.drawable.marker_green);
                break;
            case BLUE:
                markerIcon = ContextCompat.getDrawable(getContext(), R.drawable.marker_blue);
                break;
            default:
                // Any other colour falls back to the red drawable.
                markerIcon = ContextCompat.getDrawable(getContext(), R.drawable.marker_red);
        }
        // The cast requires each marker drawable to be a bitmap resource; any other drawable type
        // would throw ClassCastException.
        return ((BitmapDrawable) markerIcon).getBitmap();
    }
}
