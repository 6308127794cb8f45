/*
 * Ties a MarkerAnnotation to a Google Maps Marker that exists only between addToMap and
 * removeFromMap. addToMap builds MarkerOptions from the stored position, icon, title, alpha and
 * z-index, then keeps the returned marker. removeFromMap takes it off the map and clears the
 * field. Title and icon changes reach the live marker when one exists; otherwise they only update
 * stored values used by the next addToMap.
 */
package app.maps;

import android.content.Context;
import android.graphics.Bitmap;

import app.GeoPoint;

import app.annotation.MarkerAnnotation;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import kotlin.jvm.internal.Intrinsics;

public final class GoogleMarkerAnnotation extends MarkerAnnotation {

    /**
     * Null before addToMap and after removeFromMap; every hook checks it first.
     */
    private Marker marker;

    @Override
    protected void onTitleChanged(String value) {
        if (marker != null) {
            marker.setTitle(value);
        }
    }

    @Override
    protected void onIconChanged(Bitmap value) {
        if (marker != null) {
            marker.setIcon(value != null ? MapsConversionsKt.toBitmapDescriptor(value) : null);
        }
    }

    @Override
    public boolean containsNative(Object nativeObject) {

        Intrinsics.checkParameterIsNotNull(nativeObject, "nativeObject");

        // Uses equals, so a marker handed to a click listener matches the stored one.
        return marker != null ? marker.equals(nativeObject) : false;
    }

    @Override
    public void removeFromMap(Object map, Context context) {

        Intrinsics.checkParameterIsNotNull(map, "map");
        Intrinsics.checkParameterIsNotNull(context, "context");

        if (marker != null) {
            marker.remove();
        }

        marker = null;
    }

    @Override
    public void addToMap(Object map, Context context) {

        Intrinsics.checkParameterIsNotNull(map, "map");
        Intrinsics.checkParameterIsNotNull(context, "context");

        MarkerOptions options = new MarkerOptions()
            .position(MapsConversionsKt.toLatLng(getPosition()));

        Bitmap icon = getIcon();

        // The map is cast to GoogleMap, so another map type throws ClassCastException.
        marker = ((GoogleMap) map).addMarker(options
            .icon(icon != null ? MapsConversionsKt.toBitmapDescriptor(icon) : null)
            .title(getTitle())
            .alpha(getAlpha())
            .zIndex(getZIndex()));
    }

    public GoogleMarkerAnnotation(GeoPoint latLng, String title, Bitmap icon) {
        // default z-index and fully opaque marker
        super(latLng, title, icon, 0.0f, 1.0f);
        Intrinsics.checkParameterIsNotNull(latLng, "latLng");
    }
}
