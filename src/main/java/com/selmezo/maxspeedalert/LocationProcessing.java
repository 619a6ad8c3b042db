package com.selmezo.maxspeedalert;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Hands each GPS fix on as it is to the raw listener and as a SpeedPos to the speed listeners, and
 * reports NotReceiving when no fix has come for a while.
 */
public class LocationProcessing {
    public enum GpsStatus {Working, Disabled, NotReceiving}

    /**
     * Fixes are asked every 2 s; none for this long counts as not receiving.
     */
    private static final int NOT_RECEIVING_MILLIS = 10000;

    private final List<SpeedListener> speedListeners = new ArrayList<>();
    private RawLocationListener rawLocationListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable notReceivingCheck = new Runnable() {
        @Override
        public void run() {
            publish(new SpeedPos(GpsStatus.NotReceiving, null, 0, 0, 0, new DateTime()));
        }
    };

    public static double toKmh(double metersPerSecond) {
        return metersPerSecond * 3.6;
    }

    public void addSpeedListener(SpeedListener speedListener) {
        speedListeners.add(speedListener);
    }

    public void setRawLocationListener(RawLocationListener rawLocationListener) {
        this.rawLocationListener = rawLocationListener;
    }

    public void start() {
        restartCheck();
    }

    public void stop() {
        handler.removeCallbacks(notReceivingCheck);
    }

    public void onLocationChanged(Location location) {
        if (rawLocationListener != null) {
            rawLocationListener.updateRawPos(location);
        }
        publish(new SpeedPos(GpsStatus.Working, new LatLon32(location.getLatitude(), location.getLongitude()),
                location.getAccuracy(), location.getBearing(), toKmh(location.getSpeed()), new DateTime(location.getTime())));
        restartCheck();
    }

    private void restartCheck() {
        handler.removeCallbacks(notReceivingCheck);
        handler.postDelayed(notReceivingCheck, NOT_RECEIVING_MILLIS);
    }

    private void publish(SpeedPos speedPos) {
        for (SpeedListener speedListener : speedListeners) {
            speedListener.updateSpeedPos(speedPos);
        }
    }
}
