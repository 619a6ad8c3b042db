/*
 * Converts between tile exchange bytes and Java objects. readTiles splits a response buffer into
 * tile records. buildRequest writes a little-endian request holding known tile ids and hashes,
 * followed by location probes. Probes are grouped by tile and time window, and each group is
 * headed by the client identity, tile id, base time and probe count.
 */
package com.selmezo.maxspeedalert;

import android.location.Location;
import android.util.Pair;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class Marshalling {
    public static class TileData{
        public TileMeta tileMeta;
        public byte[] tileBuf;
    }

    /**
     * Reads records back to back until the buffer is empty, in the buffer's own byte order; a
     * truncated record throws BufferUnderflowException.
     */
    public static List<TileData> readTiles(ByteBuffer bb) {
        List<TileData> result = new ArrayList<>();
        while(bb.hasRemaining()) {
            result.add(readTile(bb));
        }
        return result;
    }

    private static TileData readTile(ByteBuffer bb) {
        int tileId = bb.getInt();
        int hash = bb.getInt();
        int length = bb.getInt();
        // A negative or oversized length is rejected before allocating, so a corrupt header can't
        // request a huge array.
        if (length < 0 || length > bb.remaining()) {
            throw new BufferUnderflowException();
        }

        byte[] tileBuf = new byte[length];
        bb.get(tileBuf);

        TileData result = new TileData();
        result.tileMeta = new TileMeta(tileId, hash);
        result.tileBuf = tileBuf;
        return result;
    }

    private static final int bufSize = 128 * 1024;
    /**
     * One shared 128 KiB buffer is cleared and refilled by each buildRequest call, and the result
     * is copied out of its written part.
     */
    private static final ByteBuffer byteBuffer = ByteBuffer.allocate(bufSize);

    // random identity of this client, sent with every group of probes
    private static final int identity = new Random().nextInt();

    public static byte[] buildRequest(Set<TileMeta> tileMetas, List<Location> locations) {
        byteBuffer.clear();
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byte version = 1;
        byteBuffer.put(version);
        // The tile count takes one byte, so at most 255 tiles are sent.
        final int tileCount = Math.min(255, tileMetas.size());
        byteBuffer.put((byte) tileCount);
        int written = 0;
        for (TileMeta tm : tileMetas) {
            // Stops once tileCount entries are written, matching the count byte.
            if (written++ == tileCount) {
                break;
            }
            byteBuffer.putInt(tm.getTileId());
            byteBuffer.putInt(tm.getHash());
        }

        writeProbes(byteBuffer, locations);

        byte[] result = new byte[byteBuffer.position()];
        byteBuffer.flip();
        byteBuffer.get(result);
        return result;
    }

    private static void writeProbes(ByteBuffer byteBuffer, List<Location> locations) {
        long dtBase = 0;
        // Only the newest 65535 probes are kept, so every group count fits an unsigned short.
        int maxNumberOfProbes = 65535;
        if (locations.size() > maxNumberOfProbes) {
            locations = locations.subList(locations.size() - maxNumberOfProbes, locations.size());
        }

        int currentTileId = Integer.MAX_VALUE;

        for (int i = 0; i != locations.size(); i++) {
            Location l = locations.get(i);
            LatLon32 pos = new LatLon32(l.getLatitude(), l.getLongitude());
            int tileId = Tiling.TileId(pos);
            // A new group starts when the tile changes or the time since the group base exceeds
            // 65535 ms, because each probe's time offset is stored in an unsigned short.
            if (tileId != currentTileId || l.getTime() - dtBase > 65535L) {
                currentTileId = tileId;
                dtBase = l.getTime();

                byteBuffer.putInt(identity);
                byteBuffer.putInt(tileId);
                byteBuffer.putLong(dtBase);

                // count the number of next probes that are in the same tile as current probe
                int j=i+1;
                for (; j != locations.size(); j++) {
                    Location l2 = locations.get(j);
                    LatLon32 pos2 = new LatLon32(l2.getLatitude(), l2.getLongitude());
                    if (Tiling.TileId(pos2) != tileId || l2.getTime() - dtBase > 65535L) {
                        break;
                    }
                }

                // Includes probe i itself, so a group of one writes 1.
                int numberOfProbesInSameTile = j - i;
                putUnsignedShort(byteBuffer, numberOfProbesInSameTile);
            }

            // Each probe takes 9 bytes: time offset, x and y offsets within the tile, speed in
            // km/h capped at 255, a bearing byte, and accuracy in metres capped at 255.
            putUnsignedShort(byteBuffer, (int) (l.getTime() - dtBase));
            Pair<Integer, Integer> offsets = Tiling.Offset(pos, Tiling.BaseOf(tileId));
            putUnsignedShort(byteBuffer, offsets.first);
            putUnsignedShort(byteBuffer, offsets.second);
            putUnsignedByte(byteBuffer, Math.min(255, (int) LocationProcessing.toKmh(l.getSpeed())));
            putUnsignedByte(byteBuffer, bearing2byte(l.getBearing()));
            int acc = (int) l.getAccuracy();
            if (acc>255){
                acc = 255;
            }
            putUnsignedByte(byteBuffer, acc);
        }
    }

    /**
     * Maps 0–360 degrees onto 0–255: 90° gives 64, and 360° would give 256, so it is clamped to
     * 255.
     */
    private static int bearing2byte(float bearing) {
        int result = (int) (bearing / 360.0 * 256);
        if (result == 256){
            result = 255;
        }
        return result;
    }

    /**
     * Only the low 16 bits are kept, so values above 65535 wrap.
     */
    public static void putUnsignedShort(ByteBuffer bb, int value) {
        bb.putShort((short) (value & 0xFFFF));
    }

    public static void putUnsignedByte(ByteBuffer bb, int value) {
        bb.put((byte) (value & 0xFF));
    }
}
