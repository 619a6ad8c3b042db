/*
 * Triggers serverRequesting.timeToSyncWithServer about a minute after startTimeout, through a
 * network-constrained GCM one-off task when Play Services is available and otherwise through a
 * Handler delay. The app builds the instance with a context, and the static field lets a service
 * instance created by the system with the no-argument constructor forward onRunTask to it.
 * isOutStanding is true from startTimeout until the sync runs or cancel is called.
 */
package com.selmezo.maxspeedalert;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;

public class TimedConnection extends GcmTaskService {
    private ServerRequesting serverRequesting;
    private GcmNetworkManager gcmNetworkManager;
    private Context context;

    private Handler timeoutHandler;
    private boolean isOutStanding;

    /**
     * Set by the context constructor; onRunTask on a context-less instance depends on this having
     * been set first.
     */
    private static TimedConnection instance;

    public TimedConnection() {
    }

    public TimedConnection(Context context, ServerRequesting serverRequesting) {
        this.context = context;
        this.serverRequesting = serverRequesting;
        instance = this;
    }

    /**
     * The backend is chosen once; as only one of the two fields is ever set, later calls keep the
     * first choice. new Handler() binds to the calling thread's Looper, so the first startTimeout
     * or cancel must come from a thread that has one.
     */
    private void init() {
        if (gcmNetworkManager == null && timeoutHandler == null) {
            int hasGoogleApi = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            if (hasGoogleApi == ConnectionResult.SUCCESS) {
                gcmNetworkManager = GcmNetworkManager.getInstance(context);
            } else {
                timeoutHandler = new Handler();
            }
        }
    }
    
    public void startTimeout() {
        isOutStanding = true;
        int max = 60;
        init();
        if (gcmNetworkManager != null) {
            // Runs between 30 and 60 seconds from now once a network is connected;
            // setUpdateCurrent replaces a pending task with the same "tc" tag instead of queueing
            // a second.
            OneoffTask task = new OneoffTask.Builder()
                .setExecutionWindow(30, max) // seconds
                .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                .setTag("tc")
                .setService(TimedConnection.class)
                .setUpdateCurrent(true)
                .build();

            gcmNetworkManager.schedule(task);
            Log.i("SpeedHandler", "Starting timedConnection timer for " + task.getWindowEnd() + " max secs");
        } else{
            // Drops any earlier pending run so only one delayed sync exists at a time.
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isOutStanding = false;
                    Log.i("SpeedHandler", "Running timedConnection from handler");
                    serverRequesting.timeToSyncWithServer();
                }
            }, max * 1000);
            Log.i("SpeedHandler", "Starting timedConnection handler for " + max + " secs");
        }
    }




    @Override
    // A service instance created by the system has no context; delegate to the instance set up by the app
    public int onRunTask(TaskParams taskParams) {
        if (context == null) {
            return instance.onRunTask(taskParams);
        } else {
            Log.i("SpeedHandler", "Running timedConnection");
            // The flag is cleared before syncing, so a startTimeout issued during the sync leaves
            // a new request marked outstanding.
            isOutStanding = false;

            serverRequesting.timeToSyncWithServer();

            return GcmNetworkManager.RESULT_SUCCESS;
        }
    }

    public void cancel() {
        isOutStanding = false;
        init();
        if (gcmNetworkManager != null) {
            GcmNetworkManager.getInstance(context).cancelAllTasks(TimedConnection.class);
        } else {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    public boolean isOutStanding() {
        return isOutStanding;
    }
}
