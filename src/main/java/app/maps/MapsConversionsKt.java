/*
 * Converts app types to Google Maps types: a GeoPoint becomes a LatLng by copying latitude and
 * longitude, and a Bitmap becomes a BitmapDescriptor through BitmapDescriptorFactory.
 */
package app.maps;

import android.graphics.Bitmap;

import app.GeoPoint;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import kotlin.jvm.internal.Intrinsics;

public final class MapsConversionsKt {

    public static final LatLng toLatLng(GeoPoint receiver) {
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
        return new LatLng(receiver.getLatitude(), receiver.getLongitude());
    }

    public static final BitmapDescriptor toBitmapDescriptor(Bitmap receiver) {
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");

        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(receiver);
        // Throws if the factory returned null, so callers always get a non-null descriptor.
        Intrinsics.checkExpressionValueIsNotNull(descriptor, "BitmapDescriptorFactory.fromBitmap(this)");
        return descriptor;
    }
}
