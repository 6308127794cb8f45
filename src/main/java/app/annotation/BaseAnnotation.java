package app.annotation;

import android.content.Context;

import java.io.Serializable;

/**
 * Base of every map annotation. Setting attached or visible here only stores a flag; nothing is
 * added, removed or hidden on the map by these setters.
 */
public abstract class BaseAnnotation implements Serializable {

    /**
     * Starts at -1 until setLayerIndex is called; no range check is made on any value.
     */
    private int layerIndex = -1;

    /**
     * Adds an annotation to map.
     * @param map map
     * @param context context
     */
    public abstract void addToMap(Object map, Context context);

    /**
     *
     * Removes an annotation from map.
     *
     * @param map map
     * @param context context
     */
    public abstract void removeFromMap(Object map, Context context);

    /**
     * Checks if an annotation is related to native object,
     * e. g. in case of google maps it should be google-maps {@link com.google.android.gms.maps.model.Marker}
     *
     * @param nativeObject native object
     * @return true if this object relates to native object, otherwise returns false
     */
    public abstract boolean containsNative(Object nativeObject);


    /**
     * @return layer object belongs to
     */
    public final int getLayerIndex() {
        return layerIndex;
    }

    /**
     * Sets the annotation layer index.
     *
     * @param value layer index
     */
    public final void setLayerIndex(int value) {
        this.layerIndex = value;
    }

    private boolean attached;

    public final void setAttached(boolean value) {
        attached = value;
    }

    public final boolean getAttached() {
        return attached;
    }

    private boolean visible;

    public final void setVisible(boolean value) {
        this.visible = value;
    }

    public final boolean getVisible() {
        return visible;
    }
}
