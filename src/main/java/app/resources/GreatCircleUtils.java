/*
 * Finds points on the great circle between two latitude/longitude points on a sphere. interpolate
 * gets the central angle from centralAngle, which converts both points to radians and passes them
 * through SphericalMath's haversine helpers. It then blends the two points' unit vectors with
 * spherical-interpolation weights and converts the result back to degrees.
 */
package app.resources;

import com.google.android.gms.maps.model.LatLng;

public class GreatCircleUtils {
    static double centralAngle(LatLng latLng1, LatLng latLng2) {
        return haversineDistance(
                Math.toRadians(latLng1.latitude), Math.toRadians(latLng1.longitude),
                Math.toRadians(latLng2.latitude), Math.toRadians(latLng2.longitude)
        );
    }

    public static LatLng interpolate(LatLng latLng1, LatLng latLng2, double f) {
        double lat1  = Math.toRadians(latLng1.latitude),    lng1 = Math.toRadians(latLng1.longitude);
        double lat2  = Math.toRadians(latLng2.latitude),    lng2 = Math.toRadians(latLng2.longitude);

        double cosLat1 = Math.cos(lat1), cosLat2 = Math.cos(lat2);
        double c = centralAngle(latLng1, latLng2);
        double sinC = Math.sin(c);

        // Nearly identical points: fall back to linear interpolation
        if (sinC < 1e-6) {
            return new LatLng(
                    latLng1.latitude + (latLng2.latitude - latLng1.latitude) * f,
                    latLng1.longitude + (latLng2.longitude - latLng1.longitude) * f
            );
        }

        // At f = 0, A = sin(c)/sin(c) = 1 and B = 0, so the result is the first point; at f = 1 it
        // is the second.
        double A = Math.sin((1 - f) * c) / sinC;
        double B = Math.sin(f * c) / sinC;

        double x = A * cosLat1 * Math.cos(lng1) + B * cosLat2 * Math.cos(lng2);
        double y = A * cosLat1 * Math.sin(lng1) + B * cosLat2 * Math.sin(lng2);
        double z = A * Math.sin(lat1) + B * Math.sin(lat2);

        // atan2 against the non-negative horizontal length keeps latitude within [-90, 90]
        // degrees, and longitude stays within [-180, 180].
        double lat = Math.atan2(z, Math.sqrt(x * x + y * y));
        double lng = Math.atan2(y, x);

        return new LatLng(Math.toDegrees(lat), Math.toDegrees(lng));
    }

    private static double haversineDistance(double lat1, double lng1, double lat2, double lng2) {
        return SphericalMath.inverseHaversine(SphericalMath.haversine(lat1, lat2, lng1 - lng2));
    }
}
