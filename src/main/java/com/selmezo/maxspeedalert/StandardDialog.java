package com.selmezo.maxspeedalert;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * A dialog with a title, a message and an OK button.
 */
public class StandardDialog {
    private final Activity activity;

    public StandardDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(int titleRes, int messageRes) {
        new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
