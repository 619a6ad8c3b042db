/*
 * Predicts the tile the vehicle will be in a given time ahead by extending the step between the
 * last two positions fed through newPos, and returns 0 until two Working fixes are held.
 */
package com.selmezo.maxspeedalert;

import org.joda.time.Period;

public class TileExtrapolation {
    private SpeedPos previousPos;
    private SpeedPos currentPos;

    public void newPos(SpeedPos pos) {
        previousPos = currentPos;
        currentPos = pos;
    }

    public int extrapolatedTile(int millisFuture) {
        int tileId;
        if (previousPos == null || previousPos.getGpsStatus() != LocationProcessing.GpsStatus.Working ||
            currentPos == null || currentPos.getGpsStatus() != LocationProcessing.GpsStatus.Working) {
            tileId = 0;
        } else {
            long milliDiff = new Period(previousPos.getDateTime(), currentPos.getDateTime()).toStandardDuration().getMillis();
            // The 500 ms floor avoids dividing by zero on equal timestamps and keeps fixes that
            // arrive close together from inflating the projection.
            if (milliDiff < 500) {
                milliDiff = 500;
            }
            // For example, fixes 1000 ms apart and millisFuture 3000 give proj 3, so the point
            // lies three of the last steps beyond the current position.
            double proj = 1.0 * millisFuture / milliDiff;

            LatLon32 pos1 = previousPos.getPos();
            LatLon32 pos2 = currentPos.getPos();

            double latDiff   = pos2.getLat() - pos1.getLat();
            double lonDiff   = pos2.getLon() - pos1.getLon();

            LatLon32 projectedPos = new LatLon32(pos2.getLat() + proj * latDiff, pos2.getLon() + proj * lonDiff);
            tileId = Tiling.TileId(projectedPos);
        }
        return tileId;
    }
}
