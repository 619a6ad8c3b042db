// Stand-in for the phone that hosts the app: Robolectric plays the Android system, and this class
// does what the system and the user do around the app (permission answers, GPS fixes, starting
// and stopping the services that the app asks for, taps, the screen as a picture). No app logic.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.selmezo.maxspeedalert.MainActivity;
import com.selmezo.maxspeedalert.SpeedService;
import com.selmezo.maxspeedalert.StopReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

public class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private ActivityController<MainActivity> activity;
    private ServiceController<SpeedService> service;
    private int serviceStarts;
    /** The phone's wall clock when its uptime was zero; the looper's idling moves both. */
    private final long bootMillis = System.currentTimeMillis() - SystemClock.elapsedRealtime();

    public Phone() {
        setGps(true);
    }

    public void setGps(boolean on) {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** Opens the app as the launcher does: create, start, resume. */
    public MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return activity.get();
    }

    public MainActivity activity() {
        return activity.get();
    }

    /** The user's answer to the app's permission request. */
    public void answerPermission(boolean grant) {
        final ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        if (grant) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        final int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /** A GPS fix, when GPS is on, delivered as LocationManager delivers it to the app's registered requests. */
    public void fix(double lat, double lon, double kmh, float bearing, float accuracy) {
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return;
        }
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed((float) (kmh / 3.6));
        location.setBearing(bearing);
        location.setAccuracy(accuracy);
        location.setTime(bootMillis + SystemClock.elapsedRealtime());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        settle();
    }

    /** Lets the app's looper run for this long, with the network's answers delivered meanwhile. */
    public void pass(long millis) {
        for (long step = 0; step < millis; step += 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(1000, millis - step)));
            settle(3);
        }
    }

    /** Gives requests on the network a moment to answer, running the main looper meanwhile. */
    public void settle() {
        settle(25);
    }

    private void settle(int rounds) {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            pumpServices();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts and stops SpeedService as the system does when the app asks. */
    private void pumpServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            if (service != null) {
                service.destroy();
                service = null;
                System.out.println("Phone: service stopped");
            }
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(SpeedService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++serviceStarts);
            System.out.println("Phone: service started" + (isInForeground() ? ", in the foreground with its notification" : ""));
        }
    }

    public boolean isServiceRunning() {
        return service != null;
    }

    public boolean isInForeground() {
        return service != null && shadowOf(service.get()).getLastForegroundNotification() != null
                && !shadowOf(service.get()).isForegroundStopped();
    }

    /** The notification's stop button. */
    public void pressStop() throws PendingIntent.CanceledException {
        PendingIntent.getBroadcast(app, 0, new Intent(app, StopReceiver.class), PendingIntent.FLAG_NO_CREATE).send();
        settle();
    }

    /** Home: the app goes to the background. */
    public void leave() {
        activity.pause().stop();
        settle();
    }

    /** Back to the app from the background. */
    public void comeBack() {
        activity.restart().start().resume();
        settle();
    }

    public void finish() {
        activity.get().finish();
        activity.pause().stop().destroy();
        settle();
    }

    /** Draws the activity's window as it shows now. */
    public Bitmap screen() {
        final View root = activity().getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    public void saveScreen(File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            screen().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The fixes of a drive file: seconds, lat, lon, km/h, bearing, accuracy. */
    public static List<double[]> drive(File file) throws IOException {
        final List<double[]> fixes = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath())) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                final String[] parts = line.split(",");
                final double[] fix = new double[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    fix[i] = Double.parseDouble(parts[i].trim());
                }
                fixes.add(fix);
            }
        }
        return fixes;
    }

    /** Plays a drive, letting the looper run for the time between fixes. */
    public void play(List<double[]> fixes) {
        double previous = fixes.get(0)[0];
        for (double[] f : fixes) {
            pass((long) ((f[0] - previous) * 1000));
            previous = f[0];
            fix(f[1], f[2], f[3], (float) f[4], (float) f[5]);
        }
    }

}
