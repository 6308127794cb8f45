/*
 * Stand-in for Google Maps (play-services-maps, which needs Google Play services that no machine
 * here has). It keeps state (markers, camera position, listeners) and draws no map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * Needs no map initialisation here, unlike Google Maps, which throws without it.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }
}
