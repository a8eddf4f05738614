// Stand-in for the Google Play services interface com.google.android.gms.maps.OnMapReadyCallback.
package com.google.android.gms.maps;

/**
 * Gets the map once it is ready, from {@link MapView#getMapAsync}.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
