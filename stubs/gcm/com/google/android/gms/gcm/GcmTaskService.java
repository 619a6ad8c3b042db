// Stand-in for Play services' GCM network manager (com.google.android.gms:play-services-gcm), which
// no registry here serves: only the members that TimedConnection calls.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service whose onRunTask runs a scheduled task.
 */
public abstract class GcmTaskService extends Service {
    public abstract int onRunTask(TaskParams taskParams);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
