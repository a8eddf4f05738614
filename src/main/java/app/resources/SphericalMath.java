/*
 * Pieces of the haversine formula for distances on the unit sphere: haversine combines two
 * latitudes and a longitude gap, and inverseHaversine turns the result back into a central angle.
 */
package app.resources;

/**
 * Haversine helpers on the unit sphere, angles in radians.
 */
class SphericalMath {

    /**
     * hav(x) = sin²(x / 2).
     */
    static double hav(double x) {
        double sinHalf = Math.sin(x * 0.5);
        return sinHalf * sinHalf;
    }

    /**
     * Haversine of the angle between two points, from their latitudes and the difference of
     * their longitudes.
     */
    static double haversine(double lat1, double lat2, double dLng) {
        return hav(lat1 - lat2) + hav(dLng) * Math.cos(lat1) * Math.cos(lat2);
    }

    /**
     * The angle whose haversine is h, for h in [0, 1].
     */
    static double inverseHaversine(double h) {
        // For example, h = 1 gives 2·asin(1) = π, the angle between two antipodal points.
        return 2 * Math.asin(Math.sqrt(h));
    }
}
