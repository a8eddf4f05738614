/*
 * Shows a Street View panorama at coordinates read from intent extras, whose keys are the LatLng
 * class name followed by "lat" and "lng". Missing extras read as 0.0, and when both are zero the
 * panorama falls back to DEFAULT_LOCATION. The position is set only on a first launch; when the
 * activity is recreated, the panorama keeps its own state.
 */
package com.brisazo.monarch.activities;

import android.content.Intent;
import android.os.Bundle;

import com.brisazo.monarch.R;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

public class StreetViewActivity extends ToastAwareActivity {
    /**
     * Used when both coordinates read as exactly 0.0.
     */
    private static final LatLng DEFAULT_LOCATION = new LatLng(-33.87365, 151.20689);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.street_view_basic);

        final Intent intent = getIntent();
        final double lat = intent.getDoubleExtra(LatLng.class.getName() + "lat", 0.0d);
        final double lng = intent.getDoubleExtra(LatLng.class.getName() + "lng", 0.0d);
        final LatLng location = new LatLng(lat, lng);

        // The cast expects the layout to hold a SupportStreetViewPanoramaFragment with this id.
        final SupportStreetViewPanoramaFragment streetViewPanoramaFragment = (SupportStreetViewPanoramaFragment) getSupportFragmentManager().findFragmentById(R.id.streetviewpanorama);
        streetViewPanoramaFragment.getStreetViewPanoramaAsync(new OnStreetViewPanoramaReadyCallback() {
            @Override
            public void onStreetViewPanoramaReady(final StreetViewPanorama panorama) {
                // Only set the panorama position on first launch of this activity.
                if (savedInstanceState == null) {
                    // Both must be zero for the fallback, so a point at latitude 0 with a nonzero
                    // longitude is used as given.
                    if (lat == 0.0d && lng == 0.0d) {
                        panorama.setPosition(DEFAULT_LOCATION);
                    } else {
                        panorama.setPosition(location);
                    }
                }
            }
        });

    }
}
