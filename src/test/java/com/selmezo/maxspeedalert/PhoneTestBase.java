package com.selmezo.maxspeedalert;

import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Phone;
import tileserver.TileServer;

/**
 * Runs the app on the Phone host against the tile server stand-in and records its advices.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public abstract class PhoneTestBase {
    protected final Phone phone = new Phone();
    protected TileServer server;
    protected final List<Advice> advices = new ArrayList<>();

    protected void startServer(int port) throws Exception {
        server = new TileServer(new File("stubs/server/map.osm"));
        port = server.start(port);
        setPref("pref_serverUrl", "http://127.0.0.1:" + port + "/");
    }

    protected void setPref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putString(key, value).commit();
    }

    /** Launches the app, allows the location permission and records what SpeedHandler publishes. */
    protected MainActivity open() {
        final MainActivity activity = phone.launch();
        phone.answerPermission(true);
        Orchestration.getInstance().getSpeedHandler().addAdviceListener(new AdviceListener() {
            @Override
            public void updateAdvice(Advice advice) {
                advices.add(advice);
            }
        });
        return activity;
    }

    protected Advice last() {
        return advices.get(advices.size() - 1);
    }

    /** A fix on the road of stubs/server/map.osm, 2 s after the one before, as fixes are asked. */
    protected void fix(double lon, double kmh) {
        phone.pass(2000);
        phone.fix(52.515, lon, kmh, 90, 5);
    }

    @After
    public void stopApp() {
        Orchestration.getInstance().stop();
        if (server != null) {
            server.stop();
        }
    }
}
