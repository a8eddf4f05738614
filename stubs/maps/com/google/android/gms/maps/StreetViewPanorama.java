// Stand-in for the Google Play services class com.google.android.gms.maps.StreetViewPanorama.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

/**
 * A Street View panorama. The stand-in shows no imagery; it keeps the position it is sent to.
 */
public class StreetViewPanorama {

    private LatLng position;

    StreetViewPanorama() {
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    /** The panorama's location, or null before a position is set. */
    public StreetViewPanoramaLocation getLocation() {
        // The exact position that was set comes back, whereas the real panorama moves to a nearby
        // panorama, or gives null when none is found.
        return position == null ? null : new StreetViewPanoramaLocation(position);
    }
}
