/*
 * A list of MapWay entries whose default unit comes from the first way with speed text that parses
 * to a positive limit. If no way qualifies, mph keeps its previous value, which starts as false,
 * so determineMphNess must run before isDefaultMph means anything.
 */
package com.selmezo.maxspeedalert;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class Tile extends ArrayList<MapWay> {
    private boolean mph;

    public void determineMphNess() {
        for (MapWay mapWay : this) {
            MaxSpeedInterpreter maxSpeedInterpreter = new MaxSpeedInterpreter();
            maxSpeedInterpreter.interpret(DateTime.now(),mapWay.Speed);
            if (maxSpeedInterpreter.getMaxSpeed() > 0) {
                mph = maxSpeedInterpreter.isMph();
                break;
            }
        }
    }

    public boolean isDefaultMph() {
        return mph;
    }
}
