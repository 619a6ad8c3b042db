/*
 * Runs MainActivity end to end on the Phone host from PhoneTestBase. It covers the first-start
 * disclaimer, the permission and GPS-off dialogs, the popup menu, the settings screen, leaving the
 * app with and without background tracking, and when the warning tone sounds. The helpers read the
 * latest dialog's message, tap its buttons and pick menu items, and each one calls phone.settle so
 * that posted work runs before the next check.
 */
package com.selmezo.maxspeedalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import com.selmezo.maxspeedalert.preferences.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToneGenerator;

public class AppTest extends PhoneTestBase {
    /**
     * Reads the dialog that was shown last, so each check must come right after the dialog it
     * means.
     */
    private String message() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private void tap(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        phone.settle();
    }

    /** Taps the menu button at its centre, through the word that lies over it, and picks an item. */
    private void menu(int itemId) {
        // The touch goes to the decor view at the button's window centre rather than through
        // performClick, so it must pass whatever lies over the button, as a finger's touch would.
        final View button = phone.activity().findViewById(R.id.ib_action);
        final int[] at = new int[2];
        button.getLocationInWindow(at);
        final float x = at[0] + button.getWidth() / 2f;
        final float y = at[1] + button.getHeight() / 2f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            phone.activity().getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        phone.settle();
        // The item is picked through the shadow's click listener, not by a touch on the popup.
        final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        phone.settle();
    }

    @Test
    public void disclaimerShowsOnTheFirstStartOnly() {
        phone.launch();
        assertEquals(phone.app.getString(R.string.disclaimer), message());
        tap(DialogInterface.BUTTON_POSITIVE);
        phone.finish();
        // The number of dialogs shown so far; the second launch must leave it unchanged, which
        // proves no disclaimer came again.
        final int shown = ShadowDialog.getShownDialogs().size();
        phone.launch();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void refusedPermissionShowsWhyAndTracksNothing() {
        phone.launch();
        phone.answerPermission(false);
        assertEquals(phone.app.getString(R.string.no_gps_permission), message());
        // After a refusal nothing may have been started.
        assertFalse(Orchestration.getInstance().hasBeenStarted());

        // The answer can reach a screen that was recreated, by a rotation, while the request was open.
        final ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).setup();
        // recreate runs the destroy and create of a configuration change, so the permission answer
        // below reaches a new MainActivity instance.
        rotated.recreate();
        // The answer is handed in directly, with request code 0 and one denied fine-location
        // grant.
        rotated.get().onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(phone.app.getString(R.string.no_gps_permission), message());
    }

    @Test
    public void gpsOffOffersTheLocationSettingsOnce() {
        // GPS is off before the app opens, so the dialog appears on this first start.
        phone.setGps(false);
        final MainActivity activity = open();
        assertEquals(phone.app.getString(R.string.gps_disabled), message());
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // The saved state must carry AskedGpsEnable as true once an answer has been given.
        final Bundle state = new Bundle();
        activity.onSaveInstanceState(state);
        assertTrue(state.getBoolean("AskedGpsEnable"));
    }

    @Test
    public void menuItemsDoTheirJobs() {
        final MainActivity activity = open();
        menu(R.id.action_about);
        assertEquals(phone.app.getString(R.string.dialog_about), message());
        menu(R.id.action_reporting);
        assertEquals(phone.app.getString(R.string.dialog_corrections), message());
        menu(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Exit must finish the activity and, once it is gone, leave neither Orchestration started
        // nor the service running.
        menu(R.id.action_exit);
        assertTrue(activity.isFinishing());
        phone.finish();
        assertFalse(Orchestration.getInstance().hasBeenStarted());
        assertFalse(phone.isServiceRunning());
    }

    @Test
    public void settingsScreenChangesReachSettingsAndTheScreen() {
        open();
        final SettingsActivity settingsActivity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        final PreferenceScreen screen = settingsActivity.getPreferenceScreen();
        // The screen holds exactly three preferences: the two found here and the warning margin
        // changed below.
        assertEquals(3, screen.getPreferenceCount());
        assertTrue(screen.findPreference("pref_soundWarning") != null && screen.findPreference("pref_debugMap") != null);
        // The advice count before the change; a new advice afterwards shows that the change
        // reached the running app, not only the stored preferences.
        final int published = advices.size();
        System.gc(); // SharedPreferences holds its listeners weakly
        ((EditTextPreference) screen.findPreference("pref_warningMargin")).setText("12");
        // A fresh Settings must read the margin back as 12 from the stored text.
        assertEquals(12, new Settings(phone.app).getWarningMargin(), 0);
        assertNotEquals(published, advices.size());
    }

    @Test
    public void backgroundKeepsTrackingWithTheNotificationUntilItsStop() throws Exception {
        open();
        // Leaving must move tracking into a foreground service that keeps Orchestration running.
        phone.leave();
        assertTrue(phone.isInForeground());
        assertTrue(Orchestration.getInstance().hasBeenStarted());
        // The notification's stop must end both the service and Orchestration.
        phone.pressStop();
        assertFalse(phone.isServiceRunning());
        assertFalse(Orchestration.getInstance().hasBeenStarted());
        // The system restarts a killed sticky service with no intent.
        Robolectric.buildService(SpeedService.class).create().get().onStartCommand(null, 0, 1);
    }

    @Test
    public void withoutBackgroundLeavingStopsTracking() {
        // With this sound setting, leaving the app must stop tracking instead of carrying it on in
        // the background.
        setPref("pref_soundWarning", "v");
        open();
        phone.leave();
        assertFalse(phone.isServiceRunning());
        assertFalse(Orchestration.getInstance().hasBeenStarted());
    }

    @Test
    public void warningSoundsOnceACrossingWhereTheSettingAllows() throws Exception {
        // Port 0 lets the server pick a free port, which startServer writes into the server URL
        // preference.
        startServer(0);
        open();
        // The 30 mph road (48 km/h); "bi" sounds in the background only.
        fix(13.4520, 45);
        fix(13.4525, 45);
        fix(13.4530, 60);
        // The crossing at 60 km/h came while the app was visible, and no tone may play for it
        // under this setting.
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
        // Dropping back to 45 km/h ends the crossing, so the next rise counts as a new one.
        fix(13.4535, 45);
        phone.leave();
        fix(13.4540, 60);
        // 62 km/h is still beyond the margin, so it is no new crossing and exactly one tone has
        // played.
        fix(13.4545, 62);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }
}
