/*
 * Process-wide singleton that wires up the speed pipeline. build creates server requesting, a tile
 * manager, the speed handler, location processing and audio notification and links them as
 * listeners; start adds location requesting and starts processing; stop shuts them down. A
 * non-null serverRequesting marks it as built and a non-null locationRequesting marks it as
 * started. Location updates arrive through onLocationChanged and are passed to location
 * processing.
 */
package com.selmezo.maxspeedalert;

import android.content.Context;
import android.location.Location;
import android.util.Log;

public class Orchestration {
  private static Orchestration instance;

  private ILocationRequesting locationRequesting;
  private LocationProcessing locationProcessing;
  private ServerRequesting serverRequesting;
  private SpeedHandler speedHandler;
  private AudioNotification audioNotification;

  public SpeedHandler getSpeedHandler() {
    return speedHandler;
  }

  private Orchestration() {
    Log.i("SpeedHandler", "Created Orchestration");
  }

  public static Orchestration getInstance() {
    // Created on the first call and shared afterwards.
    if (instance == null) instance = new Orchestration();
    return instance;
  }

  public boolean hasBeenBuilt() {
    return serverRequesting != null;
  }

  public boolean hasBeenStarted() {
    return locationRequesting != null;
  }

  private void build(Context context) {
    Log.w("SpeedHandler", "Building Orchestration");

    this.serverRequesting = new ServerRequesting(context);
    TileManager tileManager = new TileManager(context);

    this.serverRequesting.setTileManager(tileManager);

    speedHandler = new SpeedHandler(tileManager);

    locationProcessing = new LocationProcessing();

    // Every processed speed position goes to both the speed handler and server requesting; raw
    // positions go to server requesting only.
    locationProcessing.addSpeedListener(speedHandler);
    locationProcessing.addSpeedListener(this.serverRequesting);
    locationProcessing.setRawLocationListener(serverRequesting);

    audioNotification = new AudioNotification(context);
    speedHandler.addAdviceListener(audioNotification);
  }

  public void start(Context context) {
    // Building happens on demand, so callers need not build first; a repeated start while running
    // only logs.
    if(!hasBeenBuilt()) build(context);

    if (!hasBeenStarted()) {
      Log.w("SpeedHandler", "Starting Orchestration");

      locationRequesting = new LocationRequesting(context);
      locationRequesting.start();

      locationProcessing.start();
    }
    else Log.w("SpeedHandler", "Not starting locationrequesting, has already be started");
  }

  public void stop() {
    if(!hasBeenBuilt()) {
      Log.w("SpeedHandler", "Stopping unbuilt orchestration!");
    }
    else {
      if (serverRequesting != null) {
        locationRequesting.stop();
        serverRequesting.stop();
        locationProcessing.stop();
        audioNotification.stop();
      }
      // Clearing both fields makes hasBeenBuilt and hasBeenStarted false, so the next start builds
      // new components instead of reusing stopped ones.
      serverRequesting = null;
      locationRequesting = null;
    }
  }

  public void onLocationChanged(Location location) {
    // Needs build to have run, since locationProcessing is only assigned there.
    locationProcessing.onLocationChanged(location);
  }
}
