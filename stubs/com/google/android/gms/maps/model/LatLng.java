/*
 * Stand-in for Google Maps (play-services-maps, which needs Google Play services that no machine
 * here has). It keeps state (markers, camera position, listeners) and draws no map.
 */
package com.google.android.gms.maps.model;

/**
 * A position in degrees. As in Google Maps, the latitude is clamped to -90..90 and the longitude
 * wrapped into -180..180 (190 becomes -170).
 */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        if (-180.0 <= longitude && longitude < 180.0) {
            this.longitude = longitude;
        } else {
            this.longitude = ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        }
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LatLng)) {
            return false;
        }
        final LatLng that = (LatLng) o;
        return Double.doubleToLongBits(latitude) == Double.doubleToLongBits(that.latitude)
            && Double.doubleToLongBits(longitude) == Double.doubleToLongBits(that.longitude);
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(latitude);
        int result = 31 + (int) (bits ^ (bits >>> 32));
        bits = Double.doubleToLongBits(longitude);
        return result * 31 + (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
