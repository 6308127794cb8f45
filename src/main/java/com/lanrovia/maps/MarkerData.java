/*
 * Holds one map marker: its position, title, colour and selection, plus the Photo it was built
 * from. MarkerManager draws the icon from the colour and selected flag, and MarkerDiffCallback
 * compares instances with equals. A parcel carries only colour, selected and the photo; the
 * getters rebuild position and title from the photo when they are missing.
 */
package com.lanrovia.maps;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.GeoPoint;
import seltatra.com.lanrovia.model.Photo;

public class MarkerData implements Parcelable {

    // ------------------------------ FIELDS ------------------------------

    private GeoPoint latLng;
    private String title;
    /**
     * Base colour; a selected marker is drawn green instead.
     */
    private MarkerColour colour = MarkerColour.RED;
    private boolean selected = false;
    private Photo location;

    /**
     * Must read fields in the same order writeToParcel writes them. latLng and title stay null
     * here and are derived later from location.
     */
    protected MarkerData(Parcel in) {
        int tmpMarkerColour = in.readInt();
        // -1 marks a null colour; any other value is an ordinal of MarkerColour.
        colour = tmpMarkerColour == -1 ? null : MarkerColour.values()[tmpMarkerColour];
        selected = in.readByte() != 0;
        location = in.readParcelable(Photo.class.getClassLoader());
    }

    public MarkerData(GeoPoint latLng, String title, MarkerColour colour) {
        this.latLng = latLng;
        this.title = title;
        this.colour = colour;
    }

    // --------------------- GETTER / SETTER METHODS ---------------------

    public Photo getLocation() {
        return location;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Built lazily from the photo on the first call, for example after unparceling.
     */
    public GeoPoint getLatLng() {
        if (latLng == null) {
            latLng = new GeoPoint(location.getLatitude(), location.getLongitude());
        }
        return latLng;
    }

    public String getTitle() {
        // TextUtils.isEmpty covers both null and "", and either one falls back to the photo's
        // display name.
        if (TextUtils.isEmpty(title)) {
            title = location.getDisplayName();
        }
        return title;
    }

    public MarkerColour getColour() {
        return colour;
    }

    @Override
    public String toString() {
        return "MarkerData{"
                + "latLng="
                + latLng
                + ", title='"
                + title
                + '\''
                + ", markerColour="
                + colour
                + '}';
    }

    // --------------------- Interface Parcelable ---------------------

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The colour is stored as its ordinal, so reordering MarkerColour changes what earlier
        // parcels decode to.
        dest.writeInt(colour == null ? -1 : colour.ordinal());
        dest.writeByte(selected ? (byte) 1 : (byte) 0);
        dest.writeParcelable(location, flags);
    }

    /**
     * Compares selected, latLng, title and colour but not location. Two markers for different
     * photos with the same spot and title are therefore equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final MarkerData that = (MarkerData) o;

        if (selected != that.selected) {
            return false;
        }
        if (latLng != null ? !latLng.equals(that.latLng) : that.latLng != null) {
            return false;
        }
        if (title != null ? !title.equals(that.title) : that.title != null) {
            return false;
        }
        return colour == that.colour;

    }

    @Override
    public int hashCode() {
        // Hashes the same four fields equals compares, which keeps the two consistent.
        int result = latLng != null ? latLng.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (colour != null ? colour.hashCode() : 0);
        result = 31 * result + (selected ? 1 : 0);
        return result;
    }

    public enum MarkerColour {
        RED, GREEN, BLUE
    }

    public static final Creator<MarkerData> CREATOR = new Creator<MarkerData>() {
        @Override
        public MarkerData createFromParcel(Parcel source) {
            return new MarkerData(source);
        }

        @Override
        public MarkerData[] newArray(int size) {
            return new MarkerData[size];
        }
    };

    /**
     * The constructor used for map markers: it copies the photo's coordinates and display name,
     * starts red and unselected, and keeps the photo.
     */
    public MarkerData(final Photo location) {
        this(new GeoPoint(location.getLatitude(), location.getLongitude()), location.getDisplayName(),
             MarkerColour.RED);
        this.location = location;
    }
}
