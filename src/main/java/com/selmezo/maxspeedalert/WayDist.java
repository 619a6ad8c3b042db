/*
 * Measures how far a point lies from a way's polyline and how much a travel bearing differs from
 * the segment found closest. dist must be called before getBearingDiff, because it records the
 * nearest segment's start index that getBearingDiff reads.
 */
package com.selmezo.maxspeedalert;

public class WayDist {
    private final MapWay way;
    private int indexOfMinDist;

    public WayDist(MapWay way) {
        this.way = way;
    }

    /**
     * With a single node the loop never runs, so the result is Double.MAX_VALUE and the segment
     * index is left unchanged.
     */
    public double dist(Point point) {
        double minDist = Double.MAX_VALUE;
        Point a = way.Nodes[0].asPoint();
        for (int i = 0; i < way.Nodes.length - 1; i++) {
            Point b = way.Nodes[i+1].asPoint();
            double dist = LineDist.distToSegment(point, a, b);
            if (dist < minDist) {
                minDist = dist;
                indexOfMinDist = i; // the start of the segment that has the smallest distance
            }
            a = b;
        }
        return minDist;
    }

    public double getBearingDiff(double bearing) {
        double wayBearing = bearing(way.Nodes[indexOfMinDist].asPoint(), way.Nodes[indexOfMinDist + 1].asPoint());
        return bearingDiff(bearing, wayBearing, way.isOneWay());
    }

    /**
     * Folds the difference into (-180, 180], and for two-way roads also into (-90, 90] so opposite
     * directions match: 10 and 350 give 20, while 10 and 190 on a two-way road give 0.
     */
    public static double bearingDiff(double bearing1, double bearing2, boolean oneWay) {
        double diff = Math.abs(bearing2 - bearing1);
        while (diff > 180) {
            diff -= 360;
        }
        while (diff <= -180) {
            diff += 360;
        }
        if (!oneWay) {
            while (diff > 90) {
                diff -= 180;
            }
            while (diff <= -90) {
                diff += 180;
            }
        }
        return Math.abs(diff);
    }

    /**
     * atan2(dx, dy) measures the angle from +y toward +x, so a step along +y gives 0 and one along
     * +x gives 90.
     */
    public static double bearing(Point a, Point b) {
        return Math.toDegrees(Math.atan2(b.x - a.x, b.y - a.y));
    }
}
