// Stand-in for the Google Play services class com.google.android.gms.maps.model.MarkerOptions.
package com.google.android.gms.maps.model;

/**
 * The settings of a marker to add with {@code GoogleMap.addMarker}. The defaults are those of
 * the real class: anchor at the bottom centre, visible, no rotation, z-index 0.
 */
public class MarkerOptions {

    /**
     * Unlike the real options, there is no visibility, alpha, flat, draggable or info-window
     * anchor setting, so every marker added starts visible with the default info window anchor.
     */
    LatLng position;
    BitmapDescriptor icon;
    float anchorU = 0.5f;
    float anchorV = 1.0f;
    String title;
    String snippet;
    float rotation;
    float zIndex;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng latLng) {
        if (latLng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = latLng;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor iconDescriptor) {
        this.icon = iconDescriptor;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
