// Stand-in for the Google Play services interface
// com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback.
package com.google.android.gms.maps;

/**
 * Gets the panorama once it is ready, from
 * {@link SupportStreetViewPanoramaFragment#getStreetViewPanoramaAsync}.
 */
public interface OnStreetViewPanoramaReadyCallback {

    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
