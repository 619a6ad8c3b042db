/*
 * Handles the stop button's broadcast by stopping SpeedService and Orchestration through
 * StartStopLogic.
 */
package com.selmezo.maxspeedalert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StopReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        StartStopLogic.getInstance().stopService(context);
    }
}
