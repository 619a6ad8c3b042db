/*
 * Builds and shows the GPS-off dialog for a MainActivity. Both buttons call setHasAskedToEnableGps
 * on it, and only the positive one also opens the system location settings.
 */
package com.selmezo.maxspeedalert;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Offers to open the location settings when GPS is off; either answer is remembered so that it is
 * not asked again.
 */
public class EnableGpsDialog {
    private final MainActivity activity;

    public EnableGpsDialog(MainActivity activity) {
        this.activity = activity;
    }

    public void show() {
        // The dialog is not cancelable, so back or a tap outside can't close it without one of the
        // two answers being recorded.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.gps_disabled)
                .setCancelable(false)
                .setPositiveButton(R.string.gps_settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The answer is recorded before the settings screen is started, so opening
                        // the settings and declining both count as having asked.
                        activity.setHasAskedToEnableGps();
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.gps_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.setHasAskedToEnableGps();
                    }
                })
                .show();
    }
}
