// Stand-in for the Google Play services class com.google.android.gms.maps.model.PolygonOptions.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of a polygon to add with {@code GoogleMap.addPolygon}; defaults as in the real
 * class (black 10 px stroke, transparent fill).
 */
public final class PolygonOptions {

    final List<LatLng> points = new ArrayList<>();
    float strokeWidth = 10.0f;
    int strokeColor = 0xff000000;
    int fillColor = 0;

    public PolygonOptions() {
    }

    public PolygonOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }
}
