package com.selmezo.maxspeedalert.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.selmezo.maxspeedalert.R;

/**
 * The settings screen for the preferences that Settings reads.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
