// Stand-in for the Google Play services class com.google.android.gms.maps.model.Marker.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Point;

/**
 * A marker on a map. It keeps the state it was given; {@link #remove()} takes it off its map.
 * The map calls {@link Host} to remove it and to show its info window.
 */
public final class Marker {

    /**
     * The map side of a marker; the map that added the marker implements it.
     */
    public interface Host {
        void removeMarker(Marker marker);

        void showInfoWindow(Marker marker);

        void hideInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);
    }

    private final Host host;
    private LatLng position;
    private BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;
    /**
     * The info window anchor is stored but never read in this stub, while the real marker places
     * its info window by it.
     */
    private float infoWindowAnchorU = 0.5f;
    private float infoWindowAnchorV = 0.0f;
    private String title;
    private String snippet;
    private float rotation;
    private float zIndex;
    private boolean visible = true;
    private Object tag;

    /**
     * Made by the map from the options of addMarker (the real class, too, is made by the map
     * around a delegate).
     */
    public Marker(Host host, MarkerOptions options) {
        this.host = host;
        this.position = options.position;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.title = options.title;
        this.snippet = options.snippet;
        this.rotation = options.rotation;
        this.zIndex = options.zIndex;
    }

    public void remove() {
        host.removeMarker(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        if (latLng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = latLng;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * A hidden marker cannot be tapped and its info window closes, as on a real map.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            host.hideInfoWindow(this);
        }
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        this.icon = iconDescriptor;
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }

    public void setInfoWindowAnchor(float anchorU, float anchorV) {
        this.infoWindowAnchorU = anchorU;
        this.infoWindowAnchorV = anchorV;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        host.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return host.isInfoWindowShown(this);
    }

    /**
     * Stand-in plumbing, not in the real class: whether a tap at (x, y) on the map view lands on
     * the icon of this marker, drawn unrotated with its anchor at anchorPoint.
     */
    public boolean isTappedAt(Point anchorPoint, float x, float y, Resources resources) {
        if (!visible) {
            return false;
        }
        float width = BitmapDescriptor.width(icon, resources);
        float height = BitmapDescriptor.height(icon, resources);
        float left = anchorPoint.x - anchorU * width;
        float top = anchorPoint.y - anchorV * height;
        return left <= x && x <= left + width && top <= y && y <= top + height;
    }
}
