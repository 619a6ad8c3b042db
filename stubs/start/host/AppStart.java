// The app's start here: Robolectric hosts the app as a phone would (see Phone), with the tile
// server stand-in on this machine. Run by `mvn -Pstart test`; options, as -D system properties:
//   start.permission=deny   the user refuses the location permission
//   start.gps=off           GPS is off on the phone
//   start.settings=k=v,...  settings the user made before, e.g. pref_soundWarning=bvi,pref_debugMap=true
//   start.drive=FILE        the GPS fixes to play (default stubs/start/drive.csv)
package host;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import tileserver.TileServer;

/**
 * Robolectric runs the app under JUnit; the qualifiers give a 360 by 640 dp screen at hdpi, 1.5
 * pixels per dp, so 540 by 960 pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class AppStart {
    @Test
    public void run() throws Exception {
        // Robolectric's log output, including the app's Log calls, goes to standard output
        // alongside the Phone lines.
        ShadowLog.stream = System.out;
        final TileServer server = new TileServer(new File("stubs/server/map.osm"));
        // Port 0 lets the server pick a free port; the one it got goes into the app's server URL
        // below.
        final int port = server.start(0);
        final Phone phone = new Phone();
        phone.setGps(!"off".equals(System.getProperty("start.gps")));

        final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(phone.app).edit();
        prefs.putString("pref_serverUrl", "http://127.0.0.1:" + port + "/");
        // With no property the split gives one empty entry, which has no "=" and is skipped;
        // "a=b=c" splits at the first "=" only, giving key a and value b=c.
        for (String setting : System.getProperty("start.settings", "").split(",")) {
            final String[] kv = setting.split("=", 2);
            if (kv.length == 2) {
                // Only the exact strings true and false become booleans; anything else, such as 1,
                // is stored as a string.
                if (kv[1].equals("true") || kv[1].equals("false")) {
                    prefs.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
                } else {
                    prefs.putString(kv[0], kv[1]);
                }
            }
        }
        // Committed before launch so the app reads these settings when it starts.
        prefs.commit();

        phone.launch();
        // Called before and after the permission request, answering whichever dialog is showing at
        // each point.
        answerDialogs();
        System.out.println("Phone: the app asks for the location permission");
        final boolean grant = !"deny".equals(System.getProperty("start.permission"));
        System.out.println("Phone: the user " + (grant ? "allows" : "refuses") + " it");
        phone.answerPermission(grant);
        answerDialogs();

        // The GPS-off path matters only once the permission is granted; after a refusal no fixes
        // are played.
        if (grant && "off".equals(System.getProperty("start.gps"))) {
            System.out.println("Phone: the user turns GPS on in the location settings and comes back");
            phone.leave();
            phone.setGps(true);
            phone.comeBack();
        }
        if (grant) {
            phone.saveScreen(new File("target/screen-start.png"));
            phone.play(Phone.drive(new File(System.getProperty("start.drive", "stubs/start/drive.csv"))));
            phone.saveScreen(new File("target/screen.png"));
            System.out.println("Phone: screen after the fixes written to target/screen.png");
            System.out.println("Phone: no more fixes; 70 s pass");
            // Seventy simulated seconds with no fixes, then the last screen is saved.
            phone.pass(70000);
            phone.saveScreen(new File("target/screen-end.png"));
        }
        System.out.println("Phone: the user leaves the app");
        phone.leave();
        // Stop is pressed only if the app still runs in the foreground after leaving.
        if (phone.isInForeground()) {
            System.out.println("Phone: the user presses Stop in the notification");
            phone.pressStop();
        }
        phone.finish();
        // The server is stopped last, after the phone has finished.
        server.stop();
    }

    /** Shows each open dialog's text, and the user answers it with its first button. */
    private static void answerDialogs() {
        // Only the most recent dialog is looked at; one that is dismissed or is not an AlertDialog
        // is left alone.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            final ShadowAlertDialog shadow = Shadows.shadowOf((AlertDialog) dialog);
            System.out.println("Phone: dialog \"" + shadow.getMessage() + "\"");
            final Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            System.out.println("Phone: the user taps \"" + button.getText() + "\"");
            button.performClick();
        }
    }
}
