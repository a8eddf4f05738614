// Stand-in for the Google Play services class
// com.google.android.gms.maps.model.TileOverlayOptions.
package com.google.android.gms.maps.model;

/**
 * The settings of a tile overlay to add with {@code GoogleMap.addTileOverlay}.
 */
public final class TileOverlayOptions {

    TileProvider tileProvider;

    public TileOverlayOptions() {
    }

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }
}
