/*
 * Turns a maxspeed value string into a speed in km/h for a given moment; the string may start with
 * an 'o' and may carry "+key=value" extras. interpret() resets the per-call state and splits the
 * extras into additionals. It then expands macros through SpeedMacros, applies a time-dependent
 * maxspeed:conditional and drops the extra keys it knows. Finally it maps the remaining text to a
 * number. Anything unusable is appended to reason, so callers read getMaxSpeed, isMph and
 * getReason after interpret returns, and each call overwrites the previous result.
 */
package com.selmezo.maxspeedalert;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

public class MaxSpeedInterpreter {

  /**
   * Miles-to-kilometres factor: a parsed "50 mph" becomes 50 * 1.609344 = 80.4672.
   */
  public final static double MPH2KPH = 1.609_344;

  /**
   * Working text for one interpret call; it is trimmed, cut at '+', macro-expanded and possibly
   * replaced by a conditional speed before the final numeric mapping.
   */
  private String mappedSpeed;
  private DateTime when;
  /**
   * Pairs parsed from the "+key=value" parts; handleAdditionals removes the keys it knows, and
   * whatever is left is reported as unparseable.
   */
  private final Map<String, String> additionals = new HashMap<>();

  private String reason = ""; // Lists what could not be parsed, one item per line
  private boolean isMph;
  private double maxSpeed;

  @NonNull
  private String stripOneway(String speed) {
    // A leading 'o' is dropped, so "o50" gives "50"; the charAt(0) check needs a non-empty string.
    return speed.charAt(0) == 'o' ? speed.substring(1) : speed;
  }

  public String getReason() {
    return reason;
  }

  /**
   * Newlines go only between items, so the first reason has no leading separator.
   */
  private void addReason(String text) {
    if (!reason.isEmpty())
      reason += "\n";

    reason += text;
  }

  public boolean isMph() {
    return isMph;
  }

  public double getMaxSpeed() {
    return maxSpeed;
  }

  public MaxSpeedInterpreter interpret(DateTime when, String speed) {
    mappedSpeed = stripOneway(speed).trim();
    this.when = when;

    reason = "";

    additionals.clear();
    parseAdditionals();

    // Macro replacement sees only the base value, because parseAdditionals has already cut the
    // extras off.
    mappedSpeed = SpeedMacros.doReplaces(mappedSpeed);

    // Looks at the untouched input, extras included, not at the working text.
    isMph = speed.contains("mph");

    handleAdditionals();

    if (!additionals.isEmpty()) { // All additionals should be parsed
      addReason("Unparseable keys: " + writeAdditionals());
    }

    // "none" means no limit, signals/unposted/unknown give 0 and walk gives 10; 0 is also the
    // result for an unparseable speed.
    if (mappedSpeed.equals("none")) {
      maxSpeed = Double.POSITIVE_INFINITY;
    }
    else if (mappedSpeed.equals("signals") || mappedSpeed.equals("unposted") || mappedSpeed.equals("unknown")) {
      maxSpeed = 0.0;
    }
    else if (mappedSpeed.equals("walk")) {
      maxSpeed = 10.0;
    }
    else {
      double unit = 1.0;
      // For example "30 mph" becomes "30" with unit MPH2KPH, giving 48.28032.
      if (mappedSpeed.endsWith("mph")) {
        mappedSpeed = mappedSpeed.substring(0, mappedSpeed.length() - 3).trim();
        unit = MPH2KPH;
      }

      // Only plain integers pass, so "50.5" is reported as unparseable and yields 0.
      if (isInteger(mappedSpeed)) {
        maxSpeed = Integer.parseInt(mappedSpeed) * unit;
      }
      else {
        addReason("Unparseable speed: " + mappedSpeed);
        maxSpeed = 0.0;
      }
    }
    return this;
  }

  private void handleAdditionals() {

    // A matching conditional replaces mappedSpeed, which is why this runs before interpret maps
    // the text to a number.
    final String conditional = additionals.get("maxspeed:conditional");
    if (conditional != null) {
      applyConditional(conditional);
      additionals.remove("maxspeed:conditional"); // Don't output this as an unrecognized additional
    }

    // No bailing here, just remove this things
    additionals.remove("zone:maxspeed");
    additionals.remove("maxspeed:type");
    additionals.remove("maxspeed:note");
    additionals.remove("maxspeed:zone");
    additionals.remove("maxspeed:source");
    additionals.remove("maxspeed:practical");
    additionals.remove("maxspeed:hgv:conditional");
    additionals.remove("maxspeed:bus");
    additionals.remove("maxspeed:trailer");
    additionals.remove("maxspeed:advised");
    additionals.remove("maxspeed:advisory");
    additionals.remove("maxspeed:hgv");
    additionals.remove("maxspeed:variable");
    additionals.remove("maxspeed:default");
    additionals.remove("default_maxspeed");
    additionals.remove("source:maxspeed:bus");
    additionals.remove("source:maxspeed:hgv");
    additionals.remove("maxspeed:towing");
    additionals.remove("maxspeed:motorcycle");
    additionals.remove("maxspeed:taxi");
    additionals.remove("maxspeed:motorcar");
    additionals.remove("maxspeed:tourist_bus");
    additionals.remove("maxspeed:goods");
    additionals.remove("proposed:maxspeed");
    additionals.remove("FIXME:maxspeed");
    additionals.remove("note:maxspeed");
    additionals.remove("maxspeed:lanes");
    additionals.remove("maxspeed:seasonal:winter");
    additionals.remove("maxspeed:wet");
  }

  private void applyConditional(String conditional) {
    // Say we pretend to be not a lorry
    final String[] speedCondition = conditional.split("@", 2);
    if (speedCondition.length != 2) {
      addReason("Unparseable condition: " + conditional);
      return;
    }

    final String speedString = speedCondition[0].trim();
    String condition = speedCondition[1].trim();
    condition = condition.replace("(", "").replace(")", "").trim();

    // When the condition does not hold, the base speed stays in mappedSpeed.
    if (conditionApplies(condition))
      mappedSpeed = speedString.trim();
  }

  private boolean conditionApplies(String condition) {
    if (condition.equals("rush_hour")) {
      return isRushHour();
    }

    // Apart from rush_hour, only "from-to" time ranges are understood, split at the first '-'.
    final String[] fromTo = condition.split("-", 2);
    if (fromTo.length != 2) {
      addReason("Unparseable condition: " + condition);
      return false;
    }

    try {
      LocalTime from = new LocalTime(fromTo[0]);
      LocalTime to = new LocalTime(fromTo[1]);

      boolean inverted = false;
      // A range such as 22:00-06:00 is swapped to 06:00-22:00 and inverted: at 23:00 the time is
      // outside, so the method returns true, and at 12:00 it is inside, so it returns false. The
      // bounds are exclusive, so exactly at a boundary a normal range gives false and a swapped
      // one gives true.
      if (from.isAfter(to)) {
        // Time spanning midnight, reverse
        final LocalTime tmpTime = from;
        from = to;
        to = tmpTime;
        inverted = true;
      }

      final LocalTime now = when.toLocalTime();

      if (from.isBefore(now) && to.isAfter(now))
        return !inverted;
      else
        return inverted;
    } catch (IllegalArgumentException e) {
      // LocalTime's string constructor throws IllegalArgumentException for text it cannot parse as
      // a time.
      addReason("Unparseable condition: " + condition);
      return false;
    }
  }

  private boolean isRushHour() {
    final LocalTime now = when.toLocalTime();
    // The windows are 7:00–9:00 and 16:30–18:30 with exclusive ends; && binds tighter than ||, so
    // each pair forms one window.
    return now.isAfter(new LocalTime("7:00")) && now.isBefore(new LocalTime("9:00")) ||
      now.isAfter(new LocalTime("16:30")) && now.isBefore(new LocalTime("18:30"));
  }

  @NonNull
  private String writeAdditionals() {
    StringBuilder joined = new StringBuilder();
    for (String s : additionals.keySet()) {
      joined.append(s);
      joined.append(" = ");
      joined.append(additionals.get(s));
      joined.append("\n");
    }
    // trim removes the trailing newline left by the loop.
    return joined.toString().trim();
  }

  public static boolean isInteger(String s) {
    return isInteger(s, 10);
  }

  /**
   * Accepts an optional leading '-' followed by digits valid in radix; "" and "-" return false.
   */
  public static boolean isInteger(String s, int radix) {
    if(s.isEmpty()) return false;
    for(int i = 0; i < s.length(); i++) {
      if(i == 0 && s.charAt(i) == '-') {
        if(s.length() == 1) return false;
        else continue;
      }
      if(Character.digit(s.charAt(i),radix) < 0) return false;
    }
    return true;
  }

  private void parseAdditionals() {
    // The split is on a literal '+': "50+maxspeed:type=sign" leaves "50" and stores maxspeed:type
    // → sign. Each pair is split at its first '=', so a value may itself contain '='.
    final String[] subStrings = mappedSpeed.split("\\+");
    mappedSpeed = subStrings[0];

    for (int i = 1; i < subStrings.length; ++i) {
      final String[] keyVal = subStrings[i].split("=", 2);
      additionals.put(keyVal[0], keyVal[1]);
    }
  }
}
