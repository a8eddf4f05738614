// Stand-in for the Google Play services class com.google.android.gms.maps.model.VisibleRegion.
package com.google.android.gms.maps.model;

/**
 * The four corners of the map view as points on the earth, and the bounds that hold them.
 */
public final class VisibleRegion {

    public final LatLng nearLeft;
    public final LatLng nearRight;
    public final LatLng farLeft;
    public final LatLng farRight;
    public final LatLngBounds latLngBounds;

    /**
     * This stub does not override equals or hashCode, so regions compare by identity, unlike the
     * library's field-by-field equality.
     */
    public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft, LatLng farRight,
                         LatLngBounds latLngBounds) {
        this.nearLeft = nearLeft;
        this.nearRight = nearRight;
        this.farLeft = farLeft;
        this.farRight = farRight;
        this.latLngBounds = latLngBounds;
    }
}
