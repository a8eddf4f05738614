// Stand-in for the Google Play services interface com.google.android.gms.maps.model.TileProvider.
package com.google.android.gms.maps.model;

/**
 * Gives the image of tile (x, y) at a zoom level for a tile overlay.
 */
public interface TileProvider {

    /**
     * The library's TileProvider also declares a NO_TILE constant, which this stub leaves out.
     */
    Tile getTile(int x, int y, int zoom);
}
