/*
 * Reads the app's settings from the default SharedPreferences, with defaults for missing keys, and
 * records that the disclaimer was shown. The sound warning preference is one string whose letters
 * b, v and i switch on background running, sound while visible and sound in background; the
 * default "bi" enables the first and last.
 */
package com.selmezo.maxspeedalert;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Settings {
  private final SharedPreferences pref;

  public Settings(final Context context) {
    pref = PreferenceManager.getDefaultSharedPreferences(context);
  }

  public double getWarningMargin() {
    // Stored as a string with default "5"; Double.parseDouble throws NumberFormatException on
    // non-numeric text.
    final String margin = pref.getString("pref_warningMargin", "5");
    return Double.parseDouble(margin);
  }

  private String getSoundWarningSetting() {
    return pref.getString("pref_soundWarning", "bi");
  }

  public boolean runInBackground() {
    return getSoundWarningSetting().contains("b");
  }

  public boolean soundWhenVisible() {
    return getSoundWarningSetting().contains("v");
  }

  public boolean soundWhenBackground() {
    return getSoundWarningSetting().contains("i");
  }

  public boolean shownDisclaimer() {
    return pref.getBoolean("pref_shownDisclaimer", false);
  }

  public void setShownDisclaimer() {
    final SharedPreferences.Editor editor = pref.edit();
    editor.putBoolean("pref_shownDisclaimer", true);
    // commit writes the change synchronously before returning.
    editor.commit();
  }

  public boolean showDebugMap() {
    return pref.getBoolean("pref_debugMap", false);
  }
}
