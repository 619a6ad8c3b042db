/*
 * Android Service that keeps the app running, optionally as a foreground service with a
 * notification. Creating the service starts Orchestration through StartStopLogic, and each start
 * command then turns foreground mode on or off from its "setForeground" extra. The notification
 * opens MainActivity and has a stop button that broadcasts to StopReceiver, which stops this
 * service and Orchestration.
 */
package com.selmezo.maxspeedalert;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.RemoteViews;

public class SpeedService extends Service {
    /**
     * Mirrors whether startForeground is in effect, so repeated commands with the same flag do
     * nothing.
     */
    private boolean currentlyInForeground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("SpeedHandler", "Created SpeedService");
        StartStopLogic.getInstance().onStartService(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("SpeedHandler", "Destroying SpeedService");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.i("SpeedHandler", "Binding SpeedService");
        // Returning null gives binding clients no IBinder; StartStopLogic controls the service
        // with startService and stopService.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("SpeedHandler", "Unbinding SpeedService");
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra, or the null intent of a sticky restart, counts as false, so every start
        // command without it drops foreground mode.
        boolean isForeground = intent != null && intent.getBooleanExtra("setForeground", false);
        Log.i("SpeedHandler", "StartCommand SpeedService, foreground: " + isForeground);
        foreground(isForeground);
        return super.onStartCommand(intent, flags, startId);
    }

    private void foreground(boolean foreground) {
        if (foreground != currentlyInForeground) {
            if (foreground) {
                Log.i("SpeedHandler", "Setting foreground");
                startForeground();
            } else {
                Log.i("SpeedHandler", "Unsetting foreground");
                // Passing true also removes the notification posted by startForeground.
                stopForeground(true);
            }
            currentlyInForeground = foreground;
        }
    }

    private void startForeground() {
        // Run as foreground service with a notification
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setContentTitle("Speed service")
                        .setContentText("Content")
                        .setSmallIcon(R.drawable.ic_notif);

        // Make sure the intent always opens our activity, wherever we come from
        Intent resultIntent = new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // FLAG_UPDATE_CURRENT lets a later build reuse this PendingIntent and take the new
        // intent's extras.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        builder.setContentIntent(resultPendingIntent);
        // The custom layout is shown instead of the standard content and holds the stop button
        // wired below.
        RemoteViews contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notifcation);
        builder.setCustomContentView(contentView);
        Intent stopIntent = new Intent(this, StopReceiver.class);
        // The stop button sends a broadcast to StopReceiver, which ends both this service and
        // Orchestration.
        PendingIntent pendingStopIntent = PendingIntent.getBroadcast(this, 0, stopIntent, 0);
        contentView.setOnClickPendingIntent(R.id.stop_button, pendingStopIntent);
        Notification notification = builder.build();
        // Android requires a nonzero id for startForeground.
        int NOTIFICATION_ID = 1;
        startForeground(NOTIFICATION_ID, notification);
    }
}
