/*
 * Projects degrees to spherical Mercator metres on the 6378137 m radius; lat2y grows without bound
 * near the poles.
 */
package com.selmezo.maxspeedalert;

public class SphericalMercator {
    public static final double RADIUS = 6378137.0; // in meters (not km)

    public static double lat2y(double aLat) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(aLat) / 2)) * RADIUS;
    }

    public static double lon2x(double aLong) {
        return Math.toRadians(aLong) * RADIUS;
    }
}
