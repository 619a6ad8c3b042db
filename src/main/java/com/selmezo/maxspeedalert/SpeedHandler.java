/*
 * Turns each SpeedPos sample into an Advice and pushes it to the registered AdviceListener
 * objects. updateSpeedPos picks a status from the GPS state. With a working fix it gets the
 * position's tile from TileManager, matches the sample to a way with MapMatcher and reads the
 * way's speed text with MaxSpeedInterpreter. Every outcome goes through publishAdvice, which
 * stores the result in lastAdvice and sends it to all listeners. The latest sample, tile and match
 * stay in fields, and the match is passed back into the next matchSpeed call.
 */
package com.selmezo.maxspeedalert;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Period;

public class SpeedHandler implements SpeedListener {
    private final TileManager tileManager;
    private final Set<AdviceListener> adviceListeners = new HashSet<>();
    /**
     * Starts as GpsNotReceiving with zero speeds, so a listener added before any sample still gets
     * a defined advice.
     */
    private Advice lastAdvice = new Advice(Advice.AdviceStatus.GpsNotReceiving, 0, 0, false);
    private static final int MAX_KPH_REUSE_MILLIS = 10000;
    private SpeedPos currentSpeedPos;
    private Tile currentTile;
    private MapMatcher.Match currentMatch;
    /**
     * Time of the last advice with a nonzero max; it only matters once lastAdvice carries a
     * nonzero max.
     */
    private DateTime lastMaxKph = new DateTime();

    public SpeedHandler(TileManager tileManager) {
        this.tileManager = tileManager;
    }

    public void addAdviceListener(AdviceListener adviceListener) {
        // The set ignores a duplicate add, but the current advice is republished to every listener
        // either way.
        adviceListeners.add(adviceListener);
        publishIt();
    }

    public void publishIt() {
        Log.d("SpeedHandler", "Publishing max: " + lastAdvice.getMaxKph() + " to " + adviceListeners.size() + " listeners");
        for (AdviceListener adviceListener : adviceListeners) {
            adviceListener.updateAdvice(lastAdvice);
        }
    }

    public void removeAdviceListener(AdviceListener adviceListener) {
        adviceListeners.remove(adviceListener);
    }

    public SpeedPos getCurrentSpeedPos() {
        return currentSpeedPos;
    }

    public Tile getCurrentTile() {
        return currentTile;
    }

    public MapMatcher.Match getCurrentMatch() {
        return currentMatch;
    }

    @Override
    public void updateSpeedPos(SpeedPos speedPos) {
        Log.d("SpeedHandler", "Stat: " + speedPos.getGpsStatus() + "  lat:" + speedPos.getPos() + "  acc: " + speedPos.getAccuracyMeter() + "  bearing:" + speedPos.getBearing() + "  kph:" + speedPos.getKph() + "  t:" + speedPos.getDateTime());
        currentSpeedPos = speedPos;
        // Without a working fix no tile lookup happens, and currentTile and currentMatch keep
        // their previous values.
        if (!speedPos.getGpsStatus().equals(LocationProcessing.GpsStatus.Working)) {
            if (speedPos.getGpsStatus().equals(LocationProcessing.GpsStatus.Disabled)) {
                publishAdvice(Advice.AdviceStatus.GpsDisabled, false);
            } else if (speedPos.getGpsStatus().equals(LocationProcessing.GpsStatus.NotReceiving)) {
                publishAdvice(Advice.AdviceStatus.GpsNotReceiving, false);
            } else {
                throw new RuntimeException("Unexpected Gps status");
            }
        } else {
            int tileId = Tiling.TileId(speedPos.getPos());
            currentTile = tileManager.getTile(tileId);
            if (currentTile == null) {
                // A null tile publishes NetworkNotWorking with the measured speed, and
                // currentMatch is left unchanged.
                publishAdvice(Advice.AdviceStatus.NetworkNotWorking, speedPos.getKph(), 0, false);
            } else {
                MapMatcher mapMatcher = new MapMatcher(currentTile);
                currentMatch = mapMatcher.matchSpeed(speedPos, currentMatch);
                if (currentMatch == null) {
                    publishAdvice(Advice.AdviceStatus.NoKnownMaxSpeed, speedPos.getKph(), 0, currentTile.isDefaultMph());
                } else {
                    String mappedSpeed = currentMatch.way.Speed;
                    MaxSpeedInterpreter maxSpeedInterpreter = new MaxSpeedInterpreter();
                    maxSpeedInterpreter.interpret(new DateTime(), mappedSpeed);
                    boolean mph;
                    // A positive parsed limit decides the unit itself; otherwise the tile's
                    // default unit is used.
                    if (maxSpeedInterpreter.getMaxSpeed() > 0) {
                        mph = maxSpeedInterpreter.isMph();
                    } else {
                        mph = currentTile.isDefaultMph();
                    }
                    publishAdvice(Advice.AdviceStatus.Working, speedPos.getKph(), maxSpeedInterpreter.getMaxSpeed(), mph);
                }
            }
        }
    }

    private void publishAdvice(Advice.AdviceStatus adviceStatus, boolean isMph) {
        publishAdvice(adviceStatus, 0, 0, isMph);
    }

    private void publishAdvice(Advice.AdviceStatus adviceStatus, double kph, double maxKph, boolean mph) {
        // A zero max is bridged for up to 10 s after the last nonzero one, whatever the status.
        // Example: 50 is published at t=0, a zero at t=4 s still publishes 50, and a zero at t=12
        // s publishes 0. Reuse does not refresh lastMaxKph, so the window is never extended.
        if (maxKph != 0) {
            lastMaxKph = new DateTime();
        } else if (lastAdvice.getMaxKph() != 0) {
            long passed = new Period(lastMaxKph, new DateTime()).toStandardDuration().getMillis();
            if (passed < MAX_KPH_REUSE_MILLIS) {
                maxKph = lastAdvice.getMaxKph();
                Log.i("SpeedHandler", "Reusing max speed after " + passed + "ms");
            }
        }
        lastAdvice = new Advice(adviceStatus, kph, maxKph, mph);
        publishIt();
    }
}
