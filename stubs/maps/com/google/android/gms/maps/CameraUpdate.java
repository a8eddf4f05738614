// Stand-in for the Google Play services class com.google.android.gms.maps.CameraUpdate.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera move made by {@link CameraUpdateFactory}; the map applies it to its camera and view
 * size in moveCamera or animateCamera.
 */
public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition current, int width, int height, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
