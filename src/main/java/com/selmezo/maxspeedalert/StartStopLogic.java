/*
 * Keeps SpeedService and Orchestration in step with the activity lifecycle and tracks whether the
 * app is visible. Starting or restarting the activity starts both, with the service out of
 * foreground mode. Stopping the activity either moves the service to the foreground or stops
 * everything. stopService handles the notification's stop button.
 */
package com.selmezo.maxspeedalert;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

/**
 * Process-wide singleton, created lazily without locking. Its callers are lifecycle callbacks.
 */
public class StartStopLogic {
    private static StartStopLogic instance;
    private boolean isAppVisible;

    public static StartStopLogic getInstance() {
        if (instance == null) {
            instance = new StartStopLogic();
        }
        return instance;
    }

    public void onStartActivityWithPermission(FragmentActivity activity) {
        Log.i("SpeedHandler", "StartStop: onStartActivityWithPermission");
        Orchestration.getInstance().start(activity);
        activity.startService(new Intent(activity, SpeedService.class));  // Does not set isForeground until back in background
        isAppVisible = true;
    }

    public void onStartService(Context context) {
        Log.i("SpeedHandler", "StartStop: onStartService");
        Orchestration.getInstance().start(context);
    }

    public void onStopActivity(Context context, boolean isFinishing) {
        Log.i("SpeedHandler", "StartStop: onStopActivity with isFinishing: " + isFinishing);
        // The service moves to the foreground only if Orchestration was started, background
        // running is enabled in Settings and the activity is not finishing. Any other case stops
        // both the service and Orchestration.
        if (Orchestration.getInstance().hasBeenStarted() && new Settings(context).runInBackground() && !isFinishing) {
            Intent serviceIntent = new Intent(context, SpeedService.class);
            serviceIntent.putExtra("setForeground", true);
            context.startService(serviceIntent);
        } else {
            context.stopService(new Intent(context, SpeedService.class));
            Orchestration.getInstance().stop();
        }
        // The app counts as hidden after every stop, whichever branch ran.
        isAppVisible = false;
    }

    public void onRestart(MainActivity mainActivity) {
        Log.w("SpeedHandler", "StartStop: OnRestart");
        // Tracking that stopped with the activity is rebuilt now, before the view is connected.
        Orchestration.getInstance().start(mainActivity);
        mainActivity.startService(new Intent(mainActivity, SpeedService.class));  // Does not set isForeground until back in background
        isAppVisible = true;
    }

    public boolean isAppVisible() {
        return isAppVisible;
    }

    /**
     * Called by StopReceiver when the notification's stop button is pressed.
     */
    public void stopService(Context context) {
        Log.w("SpeedHandler", "StartStop: stopService");
        context.stopService(new Intent(context, SpeedService.class));
        Orchestration.getInstance().stop();
    }
}
