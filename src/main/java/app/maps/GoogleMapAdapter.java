/*
 * Adapts the map toolkit to Google Maps: createAnnotation returns a GoogleMarkerAnnotation that is
 * not yet on any map, and each listener setter wraps the Kotlin callback in a small Google Maps
 * listener and registers it on the given map.
 */
package app.maps;

import android.graphics.Bitmap;

import app.GeoPoint;

import app.annotation.MapAdapter;
import app.annotation.MarkerAnnotation;

import com.google.android.gms.maps.GoogleMap;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class GoogleMapAdapter implements MapAdapter<GoogleMap> {

    @Override
    public MarkerAnnotation createAnnotation(
        GeoPoint latLng, Bitmap icon, String title) {

        Intrinsics.checkParameterIsNotNull(latLng, "latLng");
        return new GoogleMarkerAnnotation(latLng, title, icon);
    }

    @Override
    public void setOnMarkerClickListener(
        GoogleMap map,
        Function1<Object, Boolean> onClick) {

        Intrinsics.checkParameterIsNotNull(map, "map");
        Intrinsics.checkParameterIsNotNull(onClick, "onClick");

        // The callback's Boolean becomes the listener's return value, and this replaces any marker
        // click listener set before on this map.
        map.setOnMarkerClickListener(new MarkerClickAdapter(onClick));
    }

    @Override
    public void setOnInfoWindowClickListener(
        GoogleMap map,
        Function1<Object, Boolean> onClick) {

        Intrinsics.checkParameterIsNotNull(map, "map");
        Intrinsics.checkParameterIsNotNull(onClick, "onClick");

        // Info window clicks return nothing, so the callback's Boolean is dropped here.
        map.setOnInfoWindowClickListener(new InfoWindowClickAdapter(onClick));
    }
}
