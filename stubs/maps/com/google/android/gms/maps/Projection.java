// Stand-in for the Google Play services class com.google.android.gms.maps.Projection.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Converts between points on the map view and points on the earth, for the camera and view size
 * at the time the map handed it out (as the real projection, it does not follow later moves).
 * It is a Web-Mercator projection with the camera target at the view centre and a world
 * 256 dp wide at zoom 0, doubling with each zoom level; tilt and bearing are ignored.
 */
public final class Projection {

    private final double centerX;
    private final double centerY;
    private final double worldSize;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height, float density) {
        this.centerX = worldX(target);
        this.centerY = worldY(target);
        this.worldSize = worldSize(zoom, density);
        this.width = width;
        this.height = height;
    }

    public LatLng fromScreenLocation(Point point) {
        double x = centerX + (point.x - width / 2.0) / worldSize;
        double y = centerY + (point.y - height / 2.0) / worldSize;
        return fromWorld(x, y);
    }

    /**
     * A point east or west of the view by more than half the world comes out on the nearer side.
     */
    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location) - centerX;
        dx -= Math.floor(dx + 0.5);
        double dy = worldY(location) - centerY;
        return new Point((int) Math.round(width / 2.0 + dx * worldSize),
                (int) Math.round(height / 2.0 + dy * worldSize));
    }

    /**
     * Each corner comes from the flat view rectangle, so the region is never the trapezoid that
     * the real map gives under tilt.
     */
    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLngBounds bounds;
        if (width >= worldSize) {
            // The view shows every longitude.
            bounds = new LatLngBounds(new LatLng(nearLeft.latitude, -180.0),
                    new LatLng(farRight.latitude, 179.999999));
        } else {
            bounds = new LatLngBounds(new LatLng(nearLeft.latitude, nearLeft.longitude),
                    new LatLng(farRight.latitude, farRight.longitude));
        }
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }

    /**
     * Width of the world in pixels at this zoom.
     */
    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    /**
     * 0 at 180 degrees west to 1 at 180 degrees east.
     */
    static double worldX(LatLng latLng) {
        return (latLng.longitude + 180.0) / 360.0;
    }

    /**
     * 0 at the north edge of the Mercator square to 1 at its south edge.
     */
    static double worldY(LatLng latLng) {
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromWorld(double x, double y) {
        y = Math.max(0.0, Math.min(1.0, y));
        double lat = 90.0 - Math.toDegrees(2 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)));
        return new LatLng(lat, x * 360.0 - 180.0);
    }
}
