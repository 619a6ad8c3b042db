/*
 * Checks and requests fine-location permission for one activity and shows a notice that cannot be
 * cancelled when the permission is refused. askPermission only starts the system dialog; the
 * user's answer goes to the activity's own permission result callback.
 */
package com.selmezo.maxspeedalert;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionCheck {
  private final Activity activity;

  public PermissionCheck(Activity activity) {
    this.activity = activity;
  }

  public boolean hasPermission() {
    return ContextCompat.checkSelfPermission(activity,
        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  public void askPermission() {
    // We don't explain a reason to ask for this permission, but let the OS do its thing
    String[] permission = {Manifest.permission.ACCESS_FINE_LOCATION};
    // This code is what the activity receives in its result callback for this request.
    final int requestCode = 0;
    ActivityCompat.requestPermissions(activity, permission, requestCode);
  }

  public void onFailedPermission() {
    buildAlertMessageNoLocationPermission();
  }

  private void buildAlertMessageNoLocationPermission() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    // Not cancelable, so OK is the only way out; its handler adds nothing beyond the dialog's
    // default dismissal.
    builder.setMessage(activity.getString(R.string.no_gps_permission))
        .setCancelable(false)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int id) {
          }
        });
    final AlertDialog alert = builder.create();
    alert.show();
  }
}
