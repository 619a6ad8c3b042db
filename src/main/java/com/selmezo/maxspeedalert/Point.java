package com.selmezo.maxspeedalert;

/**
 * A position in spherical Mercator metres, x east and y north.
 */
public class Point {
    public final double x;
    public final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
