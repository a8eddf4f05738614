// Stand-in for the Google Play services class com.google.android.gms.maps.model.StreetViewPanoramaLocation.
package com.google.android.gms.maps.model;

/**
 * Where a Street View panorama stands. The stand-in keeps only its position.
 */
public class StreetViewPanoramaLocation {

    public final LatLng position;

    public StreetViewPanoramaLocation(LatLng position) {
        this.position = position;
    }
}
