/*
 * Drives the app along recorded and scripted fixes against the tile server from PhoneTestBase and
 * checks the advices it publishes. It also checks which tiles are fetched and stored, when fixes
 * are uploaded as probes, and how a server that is down or cuts its answers short is handled.
 */
package com.selmezo.maxspeedalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.junit.Test;

import host.Phone;

public class DriveTest extends PhoneTestBase {
    private static String show(Advice a) {
        // Formats an advice as its status, its limit rounded in the display unit, and an mph
        // suffix. An infinite limit rounds to Long.MAX_VALUE, which is why the expected list holds
        // 9223372036854775807.
        return a.getAdviceStatus() + " " + Math.round(a.getMaxSpeedNumber()) + (a.isMph() ? " mph" : "");
    }

    @Test
    public void driveShowsEachRoadsLimitAndFetchesTilesOnce() throws Exception {
        startServer(0);
        open();
        final List<double[]> fixes = Phone.drive(new File("stubs/start/drive.csv"));
        final List<String> shown = new ArrayList<>();
        double previous = 0;
        for (double[] f : fixes) {
            // The first column is a time in seconds; the gap to the row before is passed on the
            // clock in milliseconds before each fix.
            phone.pass((long) ((f[0] - previous) * 1000));
            previous = f[0];
            phone.fix(f[1], f[2], f[3], (float) f[4], (float) f[5]);
            shown.add(show(last()));
        }
        // The expected conditional limit is worked out for the current time, so the check holds
        // whether the test runs by day or by night.
        final long conditional = Math.round(new MaxSpeedInterpreter().interpret(new DateTime(), "70+maxspeed:conditional=50 @ (22:00-06:00)").getMaxSpeed());
        assertEquals("NetworkNotWorking", shown.get(0).split(" ")[0]);
        assertEquals(List.of("Working 50", "Working 50", "Working 100", "Working 100", "Working 30 mph", "Working 30 mph",
                "Working 30 mph", "Working 9223372036854775807", "Working 80", "Working " + conditional), shown.subList(1, 11));
        assertEquals("NoKnownMaxSpeed", shown.get(11).split(" ")[0]);

        // Each tile is fetched once and stored; a tile without roads comes as an empty tile.
        assertEquals(1, Collections.frequency(server.log, "tile 105000268 sent, 78 bytes"));
        assertTrue(server.log.contains("tile 105000270 sent, 4 bytes"));
        // The stored tile is kept as its id plus .dat in the cache directory, with a nonzero entry
        // under h plus the id in the default preferences.
        assertTrue(new File(phone.app.getCacheDir(), "105000269.dat").exists());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(phone.app).getInt("h105000269", 0) != 0);

        // The fixes queued since the last tile request are uploaded 60 s after the first of them.
        phone.pass(50000);
        assertTrue(server.log.contains("3 probes for tile 105000268"));
        assertTrue(server.log.contains("5 probes for tile 105000269"));
        // After 50 s without a fix the status must be GpsNotReceiving, since LocationProcessing
        // reports that after 10 s with no fix.
        assertEquals(Advice.AdviceStatus.GpsNotReceiving, last().getAdviceStatus());
    }

    @Test
    public void serverDownGivesSpeedWithoutLimitAndKeepsFixesForLater() throws Exception {
        // Binding port 0 gives a free port, and the socket is closed at once, so the app is
        // pointed at a port where nothing listens.
        final int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        setPref("pref_serverUrl", "http://127.0.0.1:" + port + "/");
        open();
        fix(13.4230, 45);
        // The failed tile request still lets the speed through, with NetworkNotWorking as the
        // status.
        assertEquals(Advice.AdviceStatus.NetworkNotWorking, last().getAdviceStatus());
        assertEquals(45, last().getKph(), 0.01);

        // Within the 10 s after the failure no request is made, even with the server back.
        startServer(port);
        fix(13.4260, 45);
        assertEquals("only its start", 1, server.log.size());

        // The wait uses Thread.sleep, not phone.pass, so 10 s of real time have gone by before the
        // next fix.
        Thread.sleep(10000);
        fix(13.4290, 48);
        assertTrue(server.log.contains("tile 105000268 sent, 78 bytes"));
        assertTrue(server.log.contains("3 probes for tile 105000268"));
        fix(13.4290, 48);
        assertEquals("Working 50", show(last()));
    }

    @Test
    public void cutOffAnswerIsDroppedAndItsTileAskedForAgain() throws Exception {
        final AtomicInteger asked = new AtomicInteger();
        // Each answer is status 200 with four zero bytes, complete as HTTP but too short to read
        // as tiles.
        final HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cut.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[4]);
            exchange.close();
        });
        cut.start();
        setPref("pref_serverUrl", "http://127.0.0.1:" + cut.getAddress().getPort() + "/");
        open();
        fix(13.4230, 45);
        fix(13.4260, 45);
        cut.stop(0);
        // Two requests show that the unreadable first answer stored nothing, so the second fix
        // asked for the tile again.
        assertEquals(2, asked.get());
    }
}
