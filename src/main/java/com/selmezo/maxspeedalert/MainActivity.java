/*
 * Main screen that asks for location permission, starts GPS through StartStopLogic, offers once to
 * enable a disabled GPS provider, and attaches its SpeedView as an advice listener of the current
 * SpeedHandler. Both creation and preference changes call refresh to redraw the view. onStop
 * detaches the view and onRestart attaches it again. Two flags are kept in the saved state, so a
 * permission request or GPS prompt is not repeated when the activity is recreated.
 */
package com.selmezo.maxspeedalert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.selmezo.maxspeedalert.preferences.SettingsActivity;

public class MainActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private PermissionCheck permissionCheck;
    /**
     * True while a permission request is outstanding; cleared when its result arrives.
     */
    private boolean askingForPermission;
    /**
     * Set once the user has been offered the GPS dialog, so startGps offers it only once.
     */
    private boolean askedToEnableGps;
    /** Held here because SharedPreferences keeps its listeners only weakly. */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flags are restored before the permission logic below reads them.
        if (savedInstanceState != null){
            askedToEnableGps = savedInstanceState.getBoolean("AskedGpsEnable", false);
            askingForPermission = savedInstanceState.getBoolean("AskingForPermission", false);
        }

        setContentView(R.layout.activity_main);

        final AppCompatImageButton b = findViewById(R.id.ib_action);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(v);
            }
        });

        // Made in every state, as the answer to a request from before a recreation comes here.
        permissionCheck = new PermissionCheck(this);
        // If a request was already pending before recreation, its result reaches
        // onRequestPermissionsResult, so nothing is started or asked here.
        if (!askingForPermission){
            if (permissionCheck.hasPermission()){
                startGps();
            } else {
                askingForPermission = true;
                permissionCheck.askPermission();
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The assignment stores the same instance that onDestroy unregisters.
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                Log.w("SpeedHandler", "Preferences have changed");
                MainActivity.this.refresh();
            }
        });

        Settings s = new Settings(this);
        if (!s.shownDisclaimer()){
            showDisclaimer();
        }

        refresh();
    }

    /**
     * Calls demoMap on the speed view and, if a SpeedHandler exists, has it publish again so
     * listeners get the current state.
     */
    private void refresh() {
        getSpeedView().demoMap();

        final SpeedHandler speedHandler = Orchestration.getInstance().getSpeedHandler();
        if (speedHandler != null) {
            speedHandler.publishIt();
        }
    }


    private void showDisclaimer() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.disclaimer)
                .setCancelable(false)
                .setPositiveButton(R.string.disclaimer_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Recorded only when the button is pressed; the dialog can't be cancelled,
                        // so pressing it is the only way to dismiss it.
                        new Settings(MainActivity.this).setShownDisclaimer();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_main, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Popup items share the options-menu handling below.
                return onOptionsItemSelected(item);
            }
        });
        popup.show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop detached the view from the SpeedHandler, so it is attached again after
        // StartStopLogic has handled the restart.
        StartStopLogic.getInstance().onRestart(this);
        connectView();
    }

    /**
     * Called only once permission is granted. When the GPS provider is off and the user hasn't
     * been asked yet, the enable dialog is shown and the view is not connected here.
     */
    private void startGps() {
        StartStopLogic.getInstance().onStartActivityWithPermission(this);

        if (!askedToEnableGps){
            final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                new EnableGpsDialog(this).show();
                return;
            }
        }

        connectView();
    }

    private void connectView(){
        SpeedView sv = getSpeedView();
        SpeedHandler speedHandler = Orchestration.getInstance().getSpeedHandler();
        // Without a SpeedHandler nothing is connected, and the view gets no advice until a later
        // connectView.
        if (speedHandler != null) {
            speedHandler.addAdviceListener(sv);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        askingForPermission = false;

        // An empty result array, which comes when the request is interrupted, counts as a refusal.
        final boolean granted = grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        if (granted){
            startGps();
        } else {
            permissionCheck.onFailedPermission();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the user's current state
        savedInstanceState.putBoolean("AskedGpsEnable", askedToEnableGps);
        savedInstanceState.putBoolean("AskingForPermission", askingForPermission);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            final Intent intent = new Intent();
            intent.setClass(this, SettingsActivity.class);

            startActivityForResult(intent, 0);
        } else if (id == R.id.action_exit) {
            finish();
        } else if (id == R.id.action_about) {
            new StandardDialog(this).show(R.string.title_about, R.string.dialog_about);
        } else if (id == R.id.action_reporting) {
            new StandardDialog(this).show(R.string.title_corrections, R.string.dialog_corrections);
        } else {
            super.onOptionsItemSelected(item);
        }

        // Reports every item as handled, including ones passed to the superclass.
        return true;
    }

    @Override
    public void onStop() {
        // findViewById can return null here, so the view is stopped and detached only when it is
        // present.
        final SpeedView sv = findViewById(R.id.spdView);
        if (sv != null) {
            sv.stop();

            final SpeedHandler speedHandler = Orchestration.getInstance().getSpeedHandler();
            if (speedHandler != null) {
                speedHandler.removeAdviceListener(sv);
            }
        }

        // StartStopLogic is told whether the activity is finishing or only leaving the foreground.
        StartStopLogic.getInstance().onStopActivity(this, isFinishing());
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(preferenceListener);
        super.onDestroy();
    }

    public SpeedView getSpeedView(){
        final SpeedView sv = findViewById(R.id.spdView);
        // Callers rely on the layout containing the speed view, so a missing one is a hard
        // failure.
        if (sv == null){
            throw new RuntimeException("Missing speed view");
        }
        return sv;
    }

    /**
     * After this, startGps connects the view without checking the GPS provider, and the flag is
     * kept across recreation.
     */
    public void setHasAskedToEnableGps() {
        this.askedToEnableGps = true;
    }
}
