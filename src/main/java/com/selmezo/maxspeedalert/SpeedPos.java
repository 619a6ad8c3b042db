/*
 * Immutable sample of one location update: GPS status, position, accuracy in metres, bearing,
 * speed in kph and timestamp. SpeedHandler logs every field and branches on the status, and it
 * uses the position and speed only when the status is Working.
 */
package com.selmezo.maxspeedalert;

import org.joda.time.DateTime;

public class SpeedPos {
    private final LocationProcessing.GpsStatus gpsStatus;
    private final LatLon32 pos;
    private final double accuracyMeter;
    private final double bearing;
    private final double kph;
    private final DateTime dateTime;

    /**
     * Values are stored as given, without checks.
     */
    public SpeedPos(LocationProcessing.GpsStatus gpsStatus, LatLon32 pos, double accuracyMeter, double bearing, double kph, DateTime dateTime) {
        this.gpsStatus = gpsStatus;
        this.pos = pos;
        this.accuracyMeter = accuracyMeter;
        this.bearing = bearing;
        this.kph = kph;
        this.dateTime = dateTime;
    }

    public LocationProcessing.GpsStatus getGpsStatus() {
        return gpsStatus;
    }

    public LatLon32 getPos() {
        return pos;
    }

    public double getAccuracyMeter() {
        return accuracyMeter;
    }

    public double getBearing() {
        return bearing;
    }

    public double getKph() {
        return kph;
    }

    public DateTime getDateTime() {
        return dateTime;
    }
}
