/*
 * Pairs a tile id with a hash; equality and hashCode use only the tile id, so collections treat
 * two entries for the same tile as one whatever their hashes.
 */
package com.selmezo.maxspeedalert;

public class TileMeta {
    private final int tileId;
    private final int hash;

    public TileMeta(int tileId, int hash) {
        this.tileId = tileId;
        this.hash = hash;
    }

    public int getTileId() {
        return tileId;
    }

    public int getHash() {
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null &&
             TileMeta.class.isAssignableFrom(obj.getClass()) &&
             ((TileMeta)obj).tileId ==  tileId;
    }

    @Override
    public int hashCode() {
        return tileId;
    }
}
