/*
 * Stand-in for Google Maps (play-services-maps, which needs Google Play services that no machine
 * here has). It keeps state (markers, camera position, listeners) and draws no map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on the map. remove() takes it off the map it was added to; the setters change what the
 * map shows for it.
 */
public final class Marker {

    private final List<Marker> mapMarkers;
    /**
     * Fixed at creation; Google Maps also has setPosition.
     */
    private final LatLng position;
    private BitmapDescriptor icon;
    private String title;
    private float alpha;
    private float zIndex;

    /** Stand-in only: GoogleMap.addMarker makes markers; mapMarkers is that map's marker list. */
    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        this.mapMarkers = mapMarkers;
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.title = options.getTitle();
        this.alpha = options.getAlpha();
        this.zIndex = options.getZIndex();
    }

    public void remove() {
        mapMarkers.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Stand-in only (Google Maps has no getter for it): the icon the marker shows, or null. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /**
     * No setAlpha or setZIndex here, unlike Google Maps; both stay as the options set them.
     */
    public float getAlpha() {
        return alpha;
    }

    public float getZIndex() {
        return zIndex;
    }
}
