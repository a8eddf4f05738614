// Stand-in for the Google Play services class com.google.android.gms.maps.model.Polygon.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A polygon on a map, with its outline points and colours; {@link #remove()} takes it off.
 */
public final class Polygon {

    private final Consumer<Polygon> remover;
    private List<LatLng> points;
    /**
     * Stroke width and colours are fixed when the polygon is made, unlike the real polygon, whose
     * setters change them later.
     */
    private final float strokeWidth;
    private final int strokeColor;
    private final int fillColor;

    /**
     * Made by the map from the options of addPolygon; remover takes it off that map.
     */
    public Polygon(PolygonOptions options, Consumer<Polygon> remover) {
        this.remover = remover;
        this.points = new ArrayList<>(options.points);
        this.strokeWidth = options.strokeWidth;
        this.strokeColor = options.strokeColor;
        this.fillColor = options.fillColor;
    }

    public void remove() {
        remover.accept(this);
    }

    /**
     * Copies the list, as the real polygon does.
     */
    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }
}
