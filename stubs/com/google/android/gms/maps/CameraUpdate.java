/*
 * Stand-in for Google Maps (play-services-maps, which needs Google Play services that no machine
 * here has). It keeps state (markers, camera position, listeners) and draws no map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera move, made by CameraUpdateFactory and applied by GoogleMap.animateCamera.
 */
public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
