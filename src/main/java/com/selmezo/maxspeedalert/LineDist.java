package com.selmezo.maxspeedalert;

public class LineDist {
    /**
     * Distance from p to the nearest point of the segment from a to b.
     */
    public static double distToSegment(Point p, Point a, Point b) {
        final double dx = b.x - a.x;
        final double dy = b.y - a.y;
        final double lengthSquared = dx * dx + dy * dy;
        double t = 0;
        if (lengthSquared > 0) {
            t = ((p.x - a.x) * dx + (p.y - a.y) * dy) / lengthSquared;
            t = Math.max(0, Math.min(1, t));
        }
        return Math.hypot(p.x - (a.x + t * dx), p.y - (a.y + t * dy));
    }
}
