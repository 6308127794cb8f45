package app;

import java.io.Serializable;

/**
 * A map position: latitude and longitude in degrees. Two points are equal when both coordinates
 * are equal, so it can serve as an identity for markers.
 */
public final class GeoPoint implements Serializable {

    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public final double getLatitude() {
        return latitude;
    }

    public final double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GeoPoint)) {
            return false;
        }
        final GeoPoint that = (GeoPoint) o;
        // Compared as Double.compare does, so equals stays consistent with hashCode.
        return Double.compare(latitude, that.latitude) == 0
            && Double.compare(longitude, that.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.valueOf(latitude).hashCode() + Double.valueOf(longitude).hashCode();
    }

    @Override
    public String toString() {
        return "GeoPoint(latitude=" + latitude + ", longitude=" + longitude + ")";
    }
}
