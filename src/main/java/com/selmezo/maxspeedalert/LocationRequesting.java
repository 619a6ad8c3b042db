/*
 * Registers and removes GPS updates with the framework LocationManager, delivered as broadcasts to
 * LocationReceiver through one PendingIntent that the constructor creates and that start and stop
 * share.
 */
package com.selmezo.maxspeedalert;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class LocationRequesting implements ILocationRequesting {
    private final PendingIntent locationIntent;
    private final Context context;


    public LocationRequesting(Context context) {
        Log.i("SpeedHandler", "Conventional location requesting created");
        this.context = context;
        final Intent intent = new Intent(context, LocationReceiver.class);
        // Because start and stop use this same PendingIntent, removeUpdates matches the
        // registration made by requestLocationUpdates; FLAG_UPDATE_CURRENT reuses an existing
        // pending intent with request code 1.
        locationIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void start() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Minimum interval of 2000 ms and minimum distance of 0, so fixes come about every two
            // seconds even while standing still.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2 * 1000, 0, locationIntent);
        } catch (SecurityException unexpected) {
            Log.e("SpeedHandler", "Listening to GPS not allowed unexpectedly", unexpected);
        }
        Log.i("SpeedHandler", "Conventional LocationRequesting was started");
    }

    public void stop() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        int permissionCheck = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED)
        {
            locationManager.removeUpdates(locationIntent);
        }

        Log.i("SpeedHandler", "Conventional LocationRequesting was stopped");
    }
}
