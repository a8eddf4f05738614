// Stand-in for the Google Play services class com.google.android.gms.maps.model.Circle.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

/**
 * A circle on a map, with the settings it was added with; {@link #remove()} takes it off.
 */
public final class Circle {

    /**
     * Unlike the real circle, every setting is fixed when the circle is made, and nothing here can
     * change it afterwards.
     */
    private final Consumer<Circle> remover;
    private final LatLng center;
    private final double radius;
    private final float strokeWidth;
    private final int strokeColor;
    private final int fillColor;

    /**
     * Made by the map from the options of addCircle; remover takes it off that map.
     */
    public Circle(CircleOptions options, Consumer<Circle> remover) {
        this.remover = remover;
        this.center = options.center;
        this.radius = options.radius;
        this.strokeWidth = options.strokeWidth;
        this.strokeColor = options.strokeColor;
        this.fillColor = options.fillColor;
    }

    public void remove() {
        remover.accept(this);
    }

    public LatLng getCenter() {
        return center;
    }

    /**
     * @return the radius in meters
     */
    public double getRadius() {
        return radius;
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
