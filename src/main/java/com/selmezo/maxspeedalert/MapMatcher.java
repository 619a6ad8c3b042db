/*
 * Picks the way in one tile that best fits a GPS fix. Ways too far away or heading too differently
 * are discarded. Each remaining way gets a cost from its distance, its speed limit and the
 * previous match, and the cheapest one wins. Callers pass the last returned Match back in, so
 * staying on the same limit is favoured.
 */
package com.selmezo.maxspeedalert;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;

public class MapMatcher {
    private final Tile tile;
    /**
     * Captured once at construction, so time-dependent limits are read for that moment for this
     * matcher's whole life.
     */
    private final DateTime dateTime = new DateTime();

    public MapMatcher(Tile tile) {
        this.tile = tile;
    }

    public static class Match {
        public MapWay way;
        public double dist;
        public double bearingDiff;
        public double maxSpeed;
        private double calculatedCost;

        /**
         * Lower is better. Example: a way 12 m away with a limit of 90 costs 12 / 1.4 ≈ 8.57,
         * halved to about 4.29 when the previous match had the same limit.
         */
        public void calculateCost(Match previousMatch){
            calculatedCost = dist / compensationFactor(maxSpeed);

            // if previous speed limit and new speed limit are identical give it a bit more credit
            if (previousMatch!=null) {
                if (maxSpeed == previousMatch.maxSpeed) {
                    calculatedCost = calculatedCost / 2;
                }
            }
        }

        @Override
        public String toString() {
            return "Match{" +
                    "cost=" + calculatedCost +
                    ", dist=" + dist +
                    ", bearingDiff=" + bearingDiff +
                    ", maxSpeed=" + maxSpeed +
                    '}';
        }
    }

    public Match matchSpeed(SpeedPos speedPos, Match previousMatch) {
        List<Match> matches = new ArrayList<>();

        for (MapWay way : tile) {
            final WayDist wayDist = new WayDist(way);
            final Point pos = speedPos.getPos().asPoint();
            final double dist = wayDist.dist(pos);
            final double bearingDiff = wayDist.getBearingDiff(speedPos.getBearing());

            // The distance allowance grows with reported accuracy: at 10 m accuracy, ways farther
            // than 15 + 15 = 30 m are skipped, as are ways whose bearing differs by more than 30.
            if ((dist > 15d + 1.5d * speedPos.getAccuracyMeter()) || (bearingDiff > 30)) {
                continue;
            }

            final MaxSpeedInterpreter m = new MaxSpeedInterpreter().interpret(dateTime, way.Speed);

            final Match match = new Match();
            match.dist = dist;
            match.bearingDiff = bearingDiff;
            match.maxSpeed = m.getMaxSpeed();
            match.way = way;
            match.calculateCost(previousMatch);
            matches.add(match);
        }

        // Sorted by ascending cost, so index 0 is the best match; null is returned when no way
        // passed the filter.
        Collections.sort(matches, new Comparator<Match>() {
            @Override
            public int compare(Match m1, Match m2) {
                return Double.compare(m1.calculatedCost, m2.calculatedCost);
            }
        });

        for (int i=0; i!=matches.size(); i++){
            Log.d("SpeedHandler","Match "+i+": "+matches.get(i));
        }

        return matches.isEmpty() ? null : matches.get(0);
    }

    /**
     * This compensation factor is used to normalize the
     * match distance to prefer the match with the higher
     * speed limit.
     */
    public static double compensationFactor(double maxSpeed) {
        // Only limits strictly above 130 get 2.0; exactly 130 falls in the 1.8 band.
        if (maxSpeed > 130) {
            return 2.0d;
        } else if (maxSpeed >= 120) {
            return 1.8d;
        } else if (maxSpeed >= 100) {
            return 1.6d;
        } else if (maxSpeed >= 80) {
            return 1.4d;
        } else if (maxSpeed >= 60) {
            return 1.2d;
        } else {
            return 1.0d;
        }
    }
}
