/*
 * An annotation that puts nothing on a map: it counts as attached from construction, its add and
 * remove only reject null arguments, and it matches no native object.
 */
package app.annotation;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class EmptyAnnotation extends BaseAnnotation {

    {
        // The instance initializer runs on every construction, so getAttached is true before any
        // addToMap call.
        setAttached(true);
    }

    @Override
    public void addToMap(Object map, Context context) {
        Intrinsics.checkParameterIsNotNull(map, "map");
        Intrinsics.checkParameterIsNotNull(context, "context");
    }

    @Override
    public void removeFromMap(Object map, Context context) {
        Intrinsics.checkParameterIsNotNull(map, "map");
        Intrinsics.checkParameterIsNotNull(context, "context");
    }

    @Override
    public boolean containsNative(Object nativeObject) {
        Intrinsics.checkParameterIsNotNull(nativeObject, "nativeObject");
        return false;
    }
}
