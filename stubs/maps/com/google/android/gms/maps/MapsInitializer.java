// Stand-in for the Google Play services class com.google.android.gms.maps.MapsInitializer.
package com.google.android.gms.maps;

import android.content.Context;

/**
 * Readies the maps classes before use. The stand-in needs no setup, so it always succeeds.
 */
public final class MapsInitializer {

    private MapsInitializer() {
    }

    /**
     * @return 0 (ConnectionResult.SUCCESS)
     */
    public static synchronized int initialize(Context context) {
        if (context == null) {
            throw new NullPointerException("Context is null");
        }
        // This stub always returns 0, while the real initialize can return an error code.
        return 0;
    }
}
