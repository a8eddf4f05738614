// Stand-in for the Google Play services class com.google.android.gms.maps.model.Tile.
package com.google.android.gms.maps.model;

/**
 * One tile image of a tile overlay: its size in pixels and its encoded (e.g. PNG) bytes.
 */
public final class Tile {

    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
