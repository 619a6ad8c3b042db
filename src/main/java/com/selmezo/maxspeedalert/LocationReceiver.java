/*
 * Turns location broadcasts into a single fix for the Orchestration singleton. A fused-provider
 * LocationResult is checked first, then a LocationManager update under KEY_LOCATION_CHANGED, and
 * both paths end in handleLocation.
 */
package com.selmezo.maxspeedalert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.LocationResult;

import java.util.List;

public class LocationReceiver extends BroadcastReceiver {
    public void onReceive(Context ctx, Intent intent) {
        if(LocationResult.hasResult(intent)){
            LocationResult r = LocationResult.extractResult(intent);
            List<Location> locations = r.getLocations();
            if (!locations.isEmpty()){
                // Only the final entry of a batch is handled, and earlier fixes in the same result
                // are dropped.
                Location lastLocation = locations.get(locations.size()-1);
                handleLocation(ctx, lastLocation);
            }
        } else {
            if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
                Location loc = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
                handleLocation(ctx, loc);
            }
        }
    }

    private void handleLocation(Context ctx, Location lastLocation){
        Orchestration o = Orchestration.getInstance();
        // The broadcast can arrive before the orchestration has been built, so it is started with
        // this context before the fix is passed on.
        if (!o.hasBeenBuilt()){
            o.start(ctx);
        }

        Orchestration.getInstance().onLocationChanged(lastLocation);
    }
}
