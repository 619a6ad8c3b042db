/*
 * Maps lat/lon values to square tiles of 500000 units and packs the lat and lon tile indices into
 * one int id.
 */
package com.selmezo.maxspeedalert;

import android.util.Pair;

public class Tiling {
    private static final int latMultiplier = 100000; // tile id = lat tile * latMultiplier + lon tile
    private static final int tileSize      = 500000;  // edge length of a tile in lat/lon units

    /**
     * Rounds toward minus infinity, which plain int division does not do for negatives: -1 and
     * -500000 give tile -1, -500001 gives -2, and 499999 gives 0.
     */
    private static int TileOf(int latOrLon) {
        int i;
        if (latOrLon < 0) {
            int posLatOrLon = -latOrLon;
            int rounded = (posLatOrLon + tileSize - 1) / tileSize;
            i = -rounded;
        } else {
            i = latOrLon / tileSize;
        }
        return i;
    }

    private static int LatOrLonOf(int tile) {
        return tile * tileSize;
    }

    public static int TileId(LatLon32 ll) {
        return TileOf(ll.ilat) * latMultiplier + TileOf(ll.ilon);
    }

    public static LatLon32 BaseOf(int tileId) {
        // Rounding undoes the packing while the lon index is under 50000 in magnitude; for
        // example, lat tile 3 and lon tile -2 give id 299998, which rounds back to 3 and leaves
        // -2.
        int tileLat = (int)Math.round((1.0 * tileId)/(1.0 * latMultiplier));
        int tileLon = tileId - latMultiplier * tileLat;
        int baseLat = LatOrLonOf(tileLat);
        int baseLon = LatOrLonOf(tileLon);
        return new LatLon32(baseLat, baseLon);
    }

    /**
     * Returns offsets in units of 10; they must fit the unsigned 16-bit fields of the tile file,
     * otherwise this throws.
     */
    public static Pair<Integer,Integer> Offset(LatLon32 ll, LatLon32 tileBase) {
        int lat = (ll.ilat - tileBase.ilat) / 10;
        int lon = (ll.ilon - tileBase.ilon) / 10;

        if (lat > 0xFFFF || lat < 0 || lon > 0xFFFF || lon < 0) {
            throw new IllegalArgumentException("Node out of range: "+ll+" for tile: "+tileBase);
        }

        return new Pair<>(lat, lon);
    }
}
