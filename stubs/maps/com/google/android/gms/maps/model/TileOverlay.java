// Stand-in for the Google Play services class com.google.android.gms.maps.model.TileOverlay.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

/**
 * A tile overlay on a map. It keeps its provider; the stand-in draws no tiles, so it never asks
 * for them. {@link #remove()} takes it off its map.
 */
public final class TileOverlay {

    private final Consumer<TileOverlay> remover;
    private final TileProvider tileProvider;

    /**
     * Made by the map from the options of addTileOverlay; remover takes it off that map.
     */
    public TileOverlay(TileOverlayOptions options, Consumer<TileOverlay> remover) {
        if (options.tileProvider == null) {
            throw new IllegalArgumentException("TileProvider must be specified.");
        }
        this.remover = remover;
        this.tileProvider = options.tileProvider;
    }

    public void remove() {
        remover.accept(this);
    }
}
