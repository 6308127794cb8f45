/*
 * Stand-in for Google Maps (play-services-maps, which needs Google Play services that no machine
 * here has). It keeps state (markers, camera position, listeners) and draws no map.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image. The stand-in keeps the bitmap it was made from.
 */
public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Stand-in only (not in Google Maps): the bitmap this descriptor shows. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
