/*
 * Unit tests, without the Phone host, for the rules beneath the advice. They cover reading limit
 * tags and conditional limits, tile numbering, matching a fix to a way, Advice unit conversion,
 * storing and reading tiles, reading and building server messages, and predicting the next tile
 * from recent fixes.
 */
package com.selmezo.maxspeedalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.io.File;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final double MPH = MaxSpeedInterpreter.MPH2KPH;

    /**
     * Interprets the tag at one fixed day and the given hour, so time-dependent limits do not
     * depend on when the test runs.
     */
    private static MaxSpeedInterpreter at(int hour, String tag) {
        return new MaxSpeedInterpreter().interpret(new DateTime(2026, 1, 5, hour, 0), tag);
    }

    private static double max(String tag) {
        return at(12, tag).getMaxSpeed();
    }

    @Test
    public void limitTagsAreReadInKmh() {
        assertEquals(50, max("50"), 0);
        assertEquals(80, max("o80"), 0);
        assertEquals(30 * MPH, max("30 mph"), 1e-9);
        assertTrue(at(12, "30 mph").isMph());
        // A tag of none gives positive infinity, which Advice keeps infinite in either unit.
        assertEquals(Double.POSITIVE_INFINITY, max("none"), 0);
        assertEquals(0, max("signals"), 0);
        assertEquals(10, max("walk"), 0);
        // A fractional number is not taken as a limit: it gives 0, and the reason names the tag.
        assertEquals(0, max("50.5"), 0);
        assertTrue(at(12, "50.5").getReason().contains("50.5"));
        // Zone tags from SpeedMacros; the extras after "+" do not change the limit.
        assertEquals(100, max("DE:rural"), 0);
        assertEquals(Double.POSITIVE_INFINITY, max("DE:motorway"), 0);
        assertEquals(70 * MPH, max("GB:nsl_dual"), 1e-9);
        assertEquals(50, max("50+maxspeed:type=sign+foo=bar"), 0);
        assertTrue(at(12, "50+foo=bar").getReason().contains("foo = bar"));
    }

    @Test
    public void conditionalLimitsFollowTheTime() {
        final String night = "70+maxspeed:conditional=50 @ (22:00-06:00)";
        // The 22:00-06:00 window wraps past midnight, so both 23:00 and 03:00 fall inside it.
        assertEquals(50, at(23, night).getMaxSpeed(), 0);
        assertEquals(50, at(3, night).getMaxSpeed(), 0);
        assertEquals(70, at(12, night).getMaxSpeed(), 0);
        assertEquals(60, at(8, "80+maxspeed:conditional=60 @ rush_hour").getMaxSpeed(), 0);
        assertEquals(80, at(12, "80+maxspeed:conditional=60 @ rush_hour").getMaxSpeed(), 0);
        // The wet condition is not applied at 8:00, so the base 80 stays.
        assertEquals(80, at(8, "80+maxspeed:conditional=60 @ wet").getMaxSpeed(), 0);
    }

    @Test
    public void tilesRoundTowardMinusInfinity() {
        assertEquals(105000268, Tiling.TileId(new LatLon32(52.515, 13.42)));
        final int southWest = Tiling.TileId(new LatLon32(-0.00001, -0.00001));
        // Tile numbers round toward minus infinity, so a point just south-west of 0,0 falls in a
        // tile below and left of it rather than in the tile at 0,0.
        assertEquals(-100001, southWest);
        final LatLon32 base = Tiling.BaseOf(southWest);
        // The base of that tile is -500000 units, that is -0.05 degree, on both axes, which makes
        // a tile 0.05 degree wide.
        assertEquals(-500000, base.ilat);
        assertEquals(-500000, base.ilon);
        // Taking a tile's base and numbering it again gives the same tile, here south of the
        // equator.
        assertEquals(Tiling.TileId(new LatLon32(-0.03, 13.42)), Tiling.TileId(Tiling.BaseOf(Tiling.TileId(new LatLon32(-0.03, 13.42)))));
        try {
            // The point lies south of the tile based at 0,0, so Offset must throw.
            Tiling.Offset(new LatLon32(-0.00001, 0), new LatLon32(0, 0));
            throw new AssertionError("out of tile");
        } catch (IllegalArgumentException expected) {
        }
    }

    private static MapWay road(String speed, double lat, double lon0, double lon1) {
        return new MapWay(speed, new LatLon32[] {new LatLon32(lat, lon0), new LatLon32(lat, lon1)});
    }

    private static SpeedPos at(double lat, double lon, double bearing) {
        return new SpeedPos(LocationProcessing.GpsStatus.Working, new LatLon32(lat, lon), 5, bearing, 50, new DateTime());
    }

    @Test
    public void matchingPrefersNearWaysAlongTheBearingAndHigherLimits() {
        final Tile tile = new Tile();
        final MapWay slow = road("50", 52.51500, 13.42, 13.43);
        final MapWay fast = road("100", 52.51510, 13.42, 13.43); // about 18 Mercator metres north
        tile.add(slow);
        tile.add(fast);
        final MapMatcher matcher = new MapMatcher(tile);
        // 3 m from the slow road and 15 m from the fast one: 3 / 1.0 beats 15 / 1.6.
        assertSame(slow, matcher.matchSpeed(at(52.515017, 13.425, 90), null).way);
        // 8 m from either: the higher limit wins, unless the previous limit is the other one.
        final MapMatcher.Match between = matcher.matchSpeed(at(52.515050, 13.425, 270), null);
        assertSame(fast, between.way);
        final MapMatcher.Match previous = new MapMatcher.Match();
        previous.maxSpeed = 50;
        assertSame(slow, matcher.matchSpeed(at(52.515050, 13.425, 270), previous).way);
        // A bearing of 45 degrees lines up with neither road, so nothing matches.
        assertNull(matcher.matchSpeed(at(52.515050, 13.425, 45), null));
        // Far north of both roads, nothing is near enough to match.
        assertNull(matcher.matchSpeed(at(52.5160, 13.425, 90), null));
        // A one-way is not matched against its direction.
        tile.clear();
        tile.add(road("o80", 52.515, 13.42, 13.43));
        assertNull(matcher.matchSpeed(at(52.515, 13.425, 270), null));
        // With true, direction counts and 10 and 190 are 180 degrees apart; with false either
        // direction of the way is taken, so they are 0 apart.
        assertEquals(180, WayDist.bearingDiff(10, 190, true), 1e-9);
        assertEquals(0, WayDist.bearingDiff(10, 190, false), 1e-9);
        // Bearings are compass bearings: a step along +x, east, is 90 degrees.
        assertEquals(90, WayDist.bearing(new Point(0, 0), new Point(5, 0)), 1e-9);
        // Point (13,4) projects beyond the end (10,0), so t clamps to 1 and the distance is
        // hypot(3,4) = 5.
        assertEquals(5, LineDist.distToSegment(new Point(13, 4), new Point(0, 0), new Point(10, 0)), 1e-9);
    }

    @Test
    public void adviceShowsMphNumbersAndKeepsNoLimitInfinite() {
        // A 30 mph limit is held in km/h as 30 * MPH and shown as 30, while 60 km/h is shown as 60
        // / MPH.
        final Advice mph = new Advice(Advice.AdviceStatus.Working, 60, 30 * MPH, true);
        assertEquals(30, mph.getMaxSpeedNumber(), 1e-9);
        assertEquals(60 / MPH, mph.getSpeedNumber(), 1e-9);
        assertTrue(Double.isInfinite(new Advice(Advice.AdviceStatus.Working, 60, Double.POSITIVE_INFINITY, true).getMaxSpeedNumber()));
        assertEquals(60, new Advice(Advice.AdviceStatus.Working, 60, 50, false).getSpeedNumber(), 0);
    }

    /**
     * Little-endian bytes for a tile with one way, trimmed to the bytes written; the test below
     * checks what they read back as.
     */
    private static byte[] tileWithOneRoad() {
        final ByteBuffer bb = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort((short) 1).putShort((short) 3).put("o50".getBytes());
        bb.putShort((short) 1).put((byte) 0).putShort((short) 2);
        bb.putShort((short) 15000).putShort((short) 2000).putShort((short) 15000).putShort((short) 0xFFFF);
        return java.util.Arrays.copyOf(bb.array(), bb.position());
    }

    @Test
    public void tilesAreStoredAndReadBack() throws Exception {
        final int tileId = 105000268;
        final TileManager manager = new TileManager(RuntimeEnvironment.getApplication());
        // With nothing stored, the tile counts as absent.
        assertTrue(manager.isAbsentOrExpired(tileId));
        // Marking an unknown tile up to date gives it no hash, so it is still asked for.
        manager.tileIsUpToDate(tileId);
        assertTrue(manager.isAbsentOrExpired(tileId));

        manager.addTile(tileId, 42, tileWithOneRoad());
        assertFalse(manager.isAbsentOrExpired(tileId));
        // A new TileManager reads the tile, so the read goes through what addTile stored.
        final Tile tile = new TileManager(RuntimeEnvironment.getApplication()).getTile(tileId);
        assertEquals(1, tile.size());
        assertTrue(tile.get(0).isOneWay());
        // The nodes come back in absolute units of 1e-7 degree; the second node's longitude is
        // 13.4 degree, 134000000 units, plus 655350 units.
        assertEquals(525150000, tile.get(0).Nodes[0].ilat);
        assertEquals(134000000 + 655350, tile.get(0).Nodes[1].ilon);

        // Reading a stored tile leaves no file open.
        final int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            new TileManager(RuntimeEnvironment.getApplication()).getTile(tileId);
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);

        // A cut-off tile is refused, and a cut-off stored copy is dropped.
        final byte[] cut = Arrays.copyOf(tileWithOneRoad(), 12);
        manager.addTile(tileId + 1, 43, cut);
        assertTrue(manager.isAbsentOrExpired(tileId + 1));
        final File stored = new File(RuntimeEnvironment.getApplication().getCacheDir(), tileId + ".dat");
        // A cut copy written over the stored file must read as null, and the file must be deleted.
        Files.write(stored.toPath(), cut);
        assertNull(new TileManager(RuntimeEnvironment.getApplication()).getTile(tileId));
        assertFalse(stored.exists());
    }

    @Test
    public void cutOffServerAnswersAreRefused() {
        final ByteBuffer bb = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // After flip the buffer ends after these 16 bytes, so readTiles must underflow rather than
        // read past them.
        bb.putInt(105000268).putInt(7).putInt(8).putInt(0).flip();
        try {
            Marshalling.readTiles(bb);
            throw new AssertionError("read past the end");
        } catch (BufferUnderflowException expected) {
        }
    }

    @Test
    public void requestsCountEveryTileTheySend() {
        final Set<TileMeta> metas = new HashSet<>();
        // 300 tiles are more than one unsigned byte can count, up to 255.
        for (int i = 0; i < 300; i++) {
            metas.add(new TileMeta(105000000 + i, i));
        }
        final byte[] request = Marshalling.buildRequest(metas, new ArrayList<Location>());
        // The request must hold exactly as many 8-byte entries after its 2-byte head as its second
        // byte, read unsigned, says; for example, a count of 255 gives 2042 bytes.
        assertEquals(2 + 8 * (request[1] & 0xFF), request.length);
    }

    @Test
    public void extrapolationProjectsTheLastStep() {
        final TileExtrapolation extrapolation = new TileExtrapolation();
        final DateTime t = new DateTime();
        extrapolation.newPos(new SpeedPos(LocationProcessing.GpsStatus.Working, new LatLon32(52.515, 13.440), 5, 90, 50, t));
        // A single fix gives no step to project, and the result is 0.
        assertEquals(0, extrapolation.extrapolatedTile(10000));
        extrapolation.newPos(new SpeedPos(LocationProcessing.GpsStatus.Working, new LatLon32(52.515, 13.444), 5, 90, 50, t.plusMillis(2000)));
        // The step is 0.004 degree east in 2 s. Projected 2 s on from 13.444 it reaches 13.448,
        // still in the tile that spans 13.40 to 13.45; 10 s on it reaches 13.464, in the next
        // tile.
        assertEquals(105000268, extrapolation.extrapolatedTile(2000));
        assertEquals(105000269, extrapolation.extrapolatedTile(10000));
        // Fixes closer than 500 ms count as 500 ms apart.
        extrapolation.newPos(new SpeedPos(LocationProcessing.GpsStatus.Working, new LatLon32(52.515, 13.445), 5, 90, 50, t.plusMillis(2100)));
        // The step of 0.001 degree in 100 ms is taken as being over 500 ms. 2.5 s on from 13.445
        // gives 13.450, the next tile's edge, while 1.5 s gives 13.448, which stays in the tile.
        assertEquals(105000269, extrapolation.extrapolatedTile(2500));
        assertEquals(105000268, extrapolation.extrapolatedTile(1500));
    }
}
