package app.annotation;

import android.graphics.Bitmap;

import app.GeoPoint;

import kotlin.jvm.functions.Function1;

/**
 * Descibes a basic toolkit for manipulating with map annotations.
 *
 * @param <Map> a type of map, e. g. google maps, osm, etc.
 */
public interface MapAdapter<Map> {

    /**
     * Creates a marker annotation
     *
     * @param latLng coordinates
     * @param icon icon. Might be null.
     * @param title title. Might be null.
     * @return marker annotation implementation for map {@link Map}
     */
    public MarkerAnnotation createAnnotation(
        GeoPoint latLng, Bitmap icon, String title);

    /**
     * Sets marker click listener.
     *
     * @param map map
     * @param onClick on marker click callback
     */
    public void setOnMarkerClickListener(
        Map map,
        Function1<Object, Boolean> onClick);

    /**
     * Sets marker info window click listener.
     *
     * @param map map
     * @param onClick on marker info window click callback
     */
    public void setOnInfoWindowClickListener(
        Map map,
        Function1<Object, Boolean> onClick);
}
