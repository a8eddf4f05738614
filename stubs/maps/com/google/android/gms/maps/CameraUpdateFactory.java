// Stand-in for the Google Play services class com.google.android.gms.maps.CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Makes camera moves. Tilt and bearing are kept unless the move sets them.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * These factories work at any time in this stub, unlike the real CameraUpdateFactory, which
     * throws until the maps have been initialized through MapsInitializer or a map-ready callback.
     */
    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate((current, width, height, density) -> cameraPosition);
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate((current, width, height, density) ->
                new CameraPosition(latLng, current.zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((current, width, height, density) ->
                new CameraPosition(latLng, zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate((current, width, height, density) ->
                new CameraPosition(current.target, zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate((current, width, height, density) ->
                new CameraPosition(current.target, current.zoom + 1, current.tilt, current.bearing));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate((current, width, height, density) ->
                new CameraPosition(current.target, current.zoom - 1, current.tilt, current.bearing));
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit inside the view less
     * padding pixels on each side; tilt and bearing become 0. As on a real map, applying it
     * before the map view has been laid out, or to a view no larger than twice the padding,
     * throws IllegalStateException.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((current, width, height, density) -> {
            if (width == 0 || height == 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): "
                        + "Map size can't be 0. Most likely, layout has not yet occured for the map view.");
            }
            if (width - 2 * padding <= 0 || height - 2 * padding <= 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): "
                        + "View size is too small after padding is applied.");
            }
            double west = Projection.worldX(bounds.southwest);
            double east = Projection.worldX(bounds.northeast);
            if (east < west) {
                east += 1.0;
            }
            double north = Projection.worldY(bounds.northeast);
            double south = Projection.worldY(bounds.southwest);
            double fitWidth = (width - 2 * padding) / ((east - west) * 256.0 * density);
            double fitHeight = (height - 2 * padding) / ((south - north) * 256.0 * density);
            float zoom = (float) (Math.log(Math.min(fitWidth, fitHeight)) / Math.log(2));
            LatLng center = Projection.fromWorld((west + east) / 2, (north + south) / 2);
            return new CameraPosition(center, zoom, 0.0f, 0.0f);
        });
    }
}
