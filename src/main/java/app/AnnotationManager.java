package app;

import android.content.Context;
import android.support.v7.util.ListUpdateCallback;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.annotation.BaseAnnotation;
import app.annotation.MapAdapter;
import app.annotation.OnAnnotationClickListener;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Keeps one map annotation per position of a list and applies list updates to the map: feed it a
 * DiffUtil result through dispatchUpdatesTo. The layer index of every annotation is its current
 * list position. Subclasses build the annotation for a position and refresh it on a change.
 *
 * Attach it to the map before dispatching updates: inserted annotations are added to the map at
 * once. The hooks get the item's position in the list as it stands after the update: DiffUtil
 * dispatches from the end of the list backwards, so from the step's position on, the list already
 * ends as the updated list does, shifted by the difference in length.
 *
 * @param <M> the map type, e. g. GoogleMap
 */
public abstract class AnnotationManager<M> implements ListUpdateCallback {

    private final Context context;
    private final MapAdapter<M> mapAdapter;

    /** Index = list position = layer index. */
    private final List<BaseAnnotation> annotations = new ArrayList<>();

    private M map;
    private View mapView;
    private OnAnnotationClickListener onAnnotationClickListener;

    public AnnotationManager(Context context, MapAdapter<M> mapAdapter) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(mapAdapter, "mapAdapter");
        this.context = context;
        this.mapAdapter = mapAdapter;
    }

    /**
     * Creates the annotation for one list position.
     *
     * @param mapAdapter the adapter that builds annotations for this map
     * @param layerIndex the item's position in the updated list
     * @param clusterIndex the cluster the annotation belongs to; -1, as this manager does not
     *                     cluster
     */
    public abstract BaseAnnotation createAnnotation(MapAdapter<M> mapAdapter, int layerIndex, int clusterIndex);

    /**
     * Refreshes the annotation at a list position after its item changed.
     *
     * @param payload the DiffUtil payload, or null
     */
    public abstract void updateAnnotation(BaseAnnotation annotation, int layerIndex, Object payload);

    /** The number of items in the list as it stands after the update being dispatched. */
    protected abstract int getItemCount();

    public final Context getContext() {
        return context;
    }

    /**
     * Attaches the manager to a map and its view, and routes the map's marker clicks to
     * onNativeClick.
     */
    public final void attach(View mapView, M map) {
        Intrinsics.checkParameterIsNotNull(map, "map");
        this.mapView = mapView;
        this.map = map;
        mapAdapter.setOnMarkerClickListener(map, new Function1<Object, Boolean>() {
            @Override
            public Boolean invoke(Object nativeObject) {
                return onNativeClick(nativeObject);
            }
        });
    }

    public final void setOnAnnotationClickListener(OnAnnotationClickListener listener) {
        this.onAnnotationClickListener = listener;
    }

    /**
     * Hands a click on a native map object (a Google Maps Marker) to the listener, as a click on
     * the annotation that holds it.
     *
     * @return the listener's result; false if no annotation holds the object or no listener is set
     */
    public final boolean onNativeClick(Object nativeObject) {
        for (BaseAnnotation annotation : annotations) {
            if (annotation.containsNative(nativeObject)) {
                return onAnnotationClickListener != null && onAnnotationClickListener.onAnnotationClick(annotation);
            }
        }
        return false;
    }

    /**
     * Re-runs the update hook for one list position, e. g. after its item was changed in place.
     */
    public final void refresh(int position) {
        updateAnnotation(annotations.get(position), position, null);
    }

    // --------------------- Interface ListUpdateCallback ---------------------

    @Override
    public void onInserted(int position, int count) {
        final int shift = getItemCount() - annotations.size() - count;
        for (int i = position; i < position + count; i++) {
            final BaseAnnotation annotation = createAnnotation(mapAdapter, i + shift, -1);
            annotation.setLayerIndex(i);
            annotations.add(i, annotation);
            annotation.addToMap(map, context);
            annotation.setAttached(true);
        }
        reindexFrom(position + count);
    }

    @Override
    public void onRemoved(int position, int count) {
        for (int i = 0; i < count; i++) {
            final BaseAnnotation annotation = annotations.remove(position);
            annotation.removeFromMap(map, context);
            annotation.setAttached(false);
        }
        reindexFrom(position);
    }

    @Override
    public void onMoved(int fromPosition, int toPosition) {
        annotations.add(toPosition, annotations.remove(fromPosition));
        reindexFrom(Math.min(fromPosition, toPosition));
    }

    @Override
    public void onChanged(int position, int count, Object payload) {
        final int shift = getItemCount() - annotations.size();
        for (int i = position; i < position + count; i++) {
            updateAnnotation(annotations.get(i), i + shift, payload);
        }
    }

    /** Sets the layer index of every annotation from start on to its list position. */
    private void reindexFrom(int start) {
        for (int i = start; i < annotations.size(); i++) {
            annotations.get(i).setLayerIndex(i);
        }
    }
}
