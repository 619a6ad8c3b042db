/*
 * Keeps speed-limit tiles in three layers: an LRU memory cache, a file "<tileId>.dat" in the app
 * cache dir, and preferences holding each tile's hash ("h" + id) and last check time ("t" + id). A
 * stored hash of 0 means the tile is unknown, so every lookup checks the hash first. addTile
 * writes the raw bytes, parses them, and records the hash and time only if parsing succeeded.
 * tileIsUpToDate only renews the time, which is what isAbsentOrExpired measures against the
 * seven-day limit.
 */
package com.selmezo.maxspeedalert;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class TileManager {
    private static final long REFRESH_MILLIS = 7 * 24 * 3600 * 1000L; // number of millis before a tile needs an update - 7 days
    private final File dir;
    private final SharedPreferences pref;

    /**
     * Holds at most 9 parsed tiles; tiles read back from disk by findTile are not put here, only
     * tiles given to addTile.
     */
    private final LruCache<Integer, Tile> tileCache = new LruCache<>(9);

    public TileManager(Context context) {
        dir = context.getCacheDir();
        pref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isAbsentOrExpired(int tileId) {
        int hash = getHash(tileId);
        // A tile with no stored time gets age equal to the current clock, so it always counts as
        // expired.
        return hash == 0 || getAge(tileId) >= REFRESH_MILLIS;
    }

    /**
     * Returns null when the tile is unknown or its file is missing or fails to parse.
     */
    public Tile getTile(int tileId) {
        int hash = getHash(tileId);
        if (hash != 0) {
            Tile tile = findTile(tileId);
            if (tile != null) {
                return tile;
            }
        }
        return null;
    }

    private Tile findTile(int tileId) {
        Tile tile;
        int hash = getHash(tileId);
        if (hash == 0) {
            tile = null; // tile is not known
        } else {
            tile = tileCache.get(tileId);
            if (tile == null) {
                tile = readFile(tileId, hash);
            }
        }
        return tile;
    }

    /**
     * Passing hash 0 makes update keep the stored hash and only refresh the timestamp.
     */
    public void tileIsUpToDate(int tileId) {
        update(tileId, 0, System.currentTimeMillis());
    }

    public void addTile(int tileId, int hash, byte[] tileData) {
        // First write it on disk, for persistence
        final File file = new File(dir, tileId+".dat");
        // A write failure is logged and ignored: the tile still goes into memory below, but a
        // later disk read will find no valid file.
        try {
            FileOutputStream fos = new FileOutputStream(file, false);
            try {
                fos.write(tileData);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            Log.e("SpeedHandler", "Failed to write file, continuing in memory: " + file, e);
        }

        // Parse the tile from the received data
        Tile tile;
        ByteBuffer bb = ByteBuffer.wrap(tileData);
        try {
            tile = readFile(bb, tileId);
        } catch (IOException | BufferUnderflowException | IndexOutOfBoundsException e) {
            Log.e("SpeedHandler", "Failed to parse tile, aborting: " + file, e);
            return;
        }

        // The tile parsed fine, record its hash and time and cache it
        update(tileId, hash, System.currentTimeMillis());
        tileCache.put(tileId, tile);
    }

    private long getAge(int tileId) {
        return System.currentTimeMillis() - pref.getLong("t" + tileId, 0);
    }

    public int getHash(int tileId) {
        return pref.getInt("h" + tileId, 0);
    }

    private void update(int tileId, int hash, long time) {
        SharedPreferences.Editor e = pref.edit();
        // A zero hash is never written, so 0 stays reserved as "not known".
        if (hash != 0) {
            e.putInt("h" + tileId, hash);
        }
        e.putLong("t" + tileId, time);
        e.apply();
    }

    private Tile readFile(int tileId, int hash) {
        Tile tile = null;
        final File file = new File(dir, tileId + ".dat");
        if (file.exists()) {
            FileChannel inChannel = null;
            try {
                inChannel = new RandomAccessFile(file, "r").getChannel();
                MappedByteBuffer buffer = inChannel.map(FileChannel.MapMode.READ_ONLY, 0, inChannel.size());
                tile = readFile(buffer, tileId);
            } catch (IOException | BufferUnderflowException | IndexOutOfBoundsException e) {
                if (!file.delete()) {
                    Log.e("SpeedHandler", "Failed to delete file: " + file);
                }
            } finally {
                if (inChannel != null) {
                    try {
                        inChannel.close();
                    } catch (IOException e1) {
                        Log.e("SpeedHandler", "Exception closing file: " + file, e1);
                    }
                }
            }
        }
        return tile;
    }

    /**
     * Little-endian layout: u16 count of speed strings, each as u16 length plus UTF-8 bytes; then
     * u16 way count, each way as a u8 index into those strings, a u16 node count and that many u16
     * lat/lon offset pairs. Truncated data raises BufferUnderflowException and a bad speed index
     * IndexOutOfBoundsException, both caught by the callers.
     */
    private static Tile readFile(ByteBuffer bb, int tileId) throws UnsupportedEncodingException {
        bb.order(ByteOrder.LITTLE_ENDIAN);

        // First read the speed dictionary
        int speedCount = unsigned(bb.getShort());
        List<String> speeds = new ArrayList<>(speedCount);
        for (int i = 0; i != speedCount; i++) {
            int strLen = unsigned(bb.getShort());
            byte[] buf = new byte[strLen];
            bb.get(buf);
            speeds.add(new String(buf, "UTF-8"));
        }

        Tile tile = new Tile();

        // Read all the ways
        int wayCount = unsigned(bb.getShort());
        for (int i = 0; i != wayCount; i++) {
            int speedIndex = unsigned(bb.get());
            String speedString = speeds.get(speedIndex);
            int nodeCount = unsigned(bb.getShort());
            LatLon32[] nodes = new LatLon32[nodeCount];
            LatLon32 tileBase = Tiling.BaseOf(tileId);
            for (int j = 0; j != nodeCount; j++) {
                int latOffset = unsigned(bb.getShort());
                int lonOffset = unsigned(bb.getShort());
                nodes[j] = pos(tileBase, latOffset, lonOffset); // each node
            }
            MapWay mw = new MapWay(speedString, nodes);
            tile.add(mw);
        }
        tile.determineMphNess();
        return tile;
    }

    /**
     * Masks the sign-extended value, so a stored 0xFFFF reads as 65535 rather than -1.
     */
    private static int unsigned(short s) {
        return 0xFFFF & s;
    }

    private static int unsigned(byte b) {
        return 0xFF & b;
    }

    private static LatLon32 pos(LatLon32 tileBase, int latOffset, int lonOffset) {
        // Each offset unit is 10 lat/lon units from the tile base; this is the inverse of
        // Tiling.Offset.
        return new LatLon32(tileBase.ilat + latOffset * 10, tileBase.ilon + lonOffset * 10);
    }
}
