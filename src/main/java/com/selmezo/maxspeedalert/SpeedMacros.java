/*
 * Expands fixed speed-limit tokens in a speed string into their values, using a static map that is
 * filled once when the class loads. Integer values are stored as decimal text, while string values
 * such as "none" or "70 mph" go in unchanged.
 */
package com.selmezo.maxspeedalert;

import java.util.HashMap;
import java.util.Map;

public class SpeedMacros {
    private static final Map<String, String> macros = new HashMap<>();

    static {
        populate();
    }

    /**
     * Each key is replaced by plain substring replacement wherever it occurs, so "DE:urban"
     * becomes "50" and the text around it is kept. Keys are visited in HashMap order, which is
     * unspecified. An input with no key comes back unchanged, and a null input throws
     * NullPointerException.
     */
    public static String doReplaces(String speedstring) {
        for (String key : macros.keySet()) {
            speedstring = speedstring.replace(key, macros.get(key));
        }
        return speedstring;
    }

    /**
     * Both overloads just put into the map, so a repeated key keeps the last value.
     */
    private static void x(String key, int speed) {
        macros.put(key,  Integer.toString(speed));
    }

    private static void x(String key, String speed) {
        macros.put(key,  speed);
    }

    /**
     * Runs once, from the static initializer.
     */
    private static void populate() {
        x("AT:urban", 50);
        x("AT:rural", 100);
        x("AT:trunk", 100);
        x("AT:motorway", 130);
        x("CH:urban", 50);
        x("CH:rural", 80);
        x("CH:trunk", 100);
        x("CH:motorway", 120);
        x("CZ:urban", 50);
        x("CZ:rural", 90);
        x("DK:urban", 50);
        x("DK:rural", 80);
        x("DK:motorway", 130);
        x("DE:living_street", 7);
        x("DE:urban", 50);
        x("DE:rural", 100);
        x("DE:motorway", "none");
        x("FI:urban", 50);
        x("FI:rural", 80);
        x("FI:trunk", 100);
        x("FI:motorway", 120);
        x("FR:urban", 50);
        x("FR:rural", 90);
        x("FR:trunk", 110);
        x("FR:motorway", 130);
        x("HU:urban", 50);
        x("HU:rural", 90);
        x("HU:trunk", 110);
        x("HU:motorway", 130);
        x("IT:urban", 50);
        x("IT:rural", 90);
        x("IT:trunk", 110);
        x("IT:motorway", 130);
        x("JP:national", 60);
        x("JP:motorway", 100);
        x("RO:urban", 50);
        x("RO:rural", 90);
        x("RO:trunk", 100);
        x("RO:motorway", 130);
        x("RU:living_street", 20);
        x("RU:rural", 90);
        x("RU:urban", 60);
        x("RU:motorway", 110);
        x("SK:urban", 50);
        x("SK:rural", 90);
        x("SI:urban", 50);
        x("SI:rural", 90);
        x("SI:trunk", 110);
        x("SI:motorway", 130);
        x("SE:urban", 50);
        x("SE:rural", 70);
        x("SE:trunk", 90);
        x("SE:motorway", 110);
        x("GB:nsl_single", "60 mph");
        x("GB:nsl_dual", "70 mph");
        x("GB:motorway", "70 mph");
        x("UA:urban", 60);
        x("UA:rural", 90);
        x("UA:trunk", 110);
        x("UA:motorway", 130);
    }
}
