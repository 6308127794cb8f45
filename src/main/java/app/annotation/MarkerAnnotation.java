package app.annotation;

import android.graphics.Bitmap;

import app.GeoPoint;

import kotlin.jvm.internal.Intrinsics;

/**
 * Describes a marker annotation.
 *
 * @see app.maps.GoogleMarkerAnnotation
 */
public abstract class MarkerAnnotation extends BaseAnnotation {

    private GeoPoint position;
    private String title;
    private Bitmap icon;
    private float zIndex;
    private float alpha;

    public MarkerAnnotation(GeoPoint latLng, String title,
                            Bitmap icon, float zIndex, float alpha) {

        super();

        // Only latLng is checked for null; title and icon may be null. Position, zIndex and alpha
        // have no setters, so they stay fixed after construction.
        Intrinsics.checkParameterIsNotNull(latLng, "latLng");

        this.position = latLng;
        this.title = title;
        this.icon = icon;
        this.zIndex = zIndex;
        this.alpha = alpha;
    }

    /** @return marker coordinates */
    public final GeoPoint getPosition() {
        return position;
    }

    public final String getTitle() {
        return title;
    }

    /**
     * Sets marker title
     *
     * @param value new title
     */
    public final void setTitle(String value) {
        // Field is updated before the hook, so getTitle already returns the new value inside
        // onTitleChanged.
        this.title = value;
        onTitleChanged(value);
    }

    /** @return marker icon */
    public final Bitmap getIcon() {
        return icon;
    }

    /**
     * Sets marker icon
     *
     * @param value new icon
     */
    public final void setIcon(Bitmap value) {
        // Same order as setTitle: store first, then notify the subclass.
        icon = value;
        onIconChanged(value);
    }

    public final float getZIndex() {
        return zIndex;
    }

    public final float getAlpha() {
        return alpha;
    }

    /**
     * This method is being called when map marker title changed.
     * @param value new title
     */
    protected abstract void onTitleChanged(String value);
    /**
     * This method is being called when map marker icon changed.
     * @param value new icon
     */
    protected abstract void onIconChanged(Bitmap value);

    /** @return information about marker */
    @Override
    public String toString() {
        return "MarkerAnnotation(latLng=" + position + ", title=" + title + ", icon=" + icon + ", zIndex=" + zIndex + ", alpha=" + alpha + ")";
    }
}
