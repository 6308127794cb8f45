/*
 * Stand-in for Google Maps (play-services-maps, which needs Google Play services that no machine
 * here has). It keeps state (markers, camera position, listeners) and draws no map.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * Needs no map initialisation here, unlike Google Maps, which throws without it.
     */
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) {
            throw new NullPointerException("image must not be null");
        }
        return new BitmapDescriptor(image);
    }
}
