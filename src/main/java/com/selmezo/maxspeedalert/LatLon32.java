/*
 * Stores a position as two ints in units of 1e-7 degree. The double constructor rounds to the
 * nearest unit, the getters divide back, and asPoint projects the position to Mercator metres; for
 * example, latitude 52.515 becomes 525150000.
 */
package com.selmezo.maxspeedalert;

/**
 * A position in whole units of 1e-7 degree.
 */
public class LatLon32 {
    private static final double UNITS_PER_DEGREE = 1e7;

    public final int ilat;
    public final int ilon;

    public LatLon32(int ilat, int ilon) {
        this.ilat = ilat;
        this.ilon = ilon;
    }

    public LatLon32(double lat, double lon) {
        // Math.round gives a long, and the cast to int holds any valid degree, since 180 degrees
        // is 1.8e9 units, under the int maximum of about 2.147e9.
        this((int) Math.round(lat * UNITS_PER_DEGREE), (int) Math.round(lon * UNITS_PER_DEGREE));
    }

    public double getLat() {
        return ilat / UNITS_PER_DEGREE;
    }

    public double getLon() {
        return ilon / UNITS_PER_DEGREE;
    }

    public Point asPoint() {
        return new Point(SphericalMercator.lon2x(getLon()), SphericalMercator.lat2y(getLat()));
    }

    @Override
    public String toString() {
        return getLat() + "," + getLon();
    }
}
