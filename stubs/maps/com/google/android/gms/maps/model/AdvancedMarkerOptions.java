// Stand-in for the Google Play services class
// com.google.android.gms.maps.model.AdvancedMarkerOptions.
package com.google.android.gms.maps.model;

/**
 * Only here because android-maps-utils' MarkerManager.Collection has an
 * addMarker(AdvancedMarkerOptions) that hands it to GoogleMap.addMarker(MarkerOptions): the
 * class must exist, as a MarkerOptions, for that library class to load.
 */
public class AdvancedMarkerOptions extends MarkerOptions {
}
