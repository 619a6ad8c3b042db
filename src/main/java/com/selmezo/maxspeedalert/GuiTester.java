/*
 * Drives a SpeedView with a fixed cycle of advices on the main looper. start posts the step at
 * once, and each step shows advices[next], advances next and posts itself again a second later.
 * stop removes the pending step and ends the chain.
 */
package com.selmezo.maxspeedalert;

import android.os.Handler;
import android.os.Looper;

/**
 * Steps a SpeedView through sample advices, one a second, round and round until stopped.
 */
public class GuiTester {
    private static final int STEP_MILLIS = 1000;

    private final SpeedView speedView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The nine samples cover each status, speeds under, just over and well over a 50 km/h limit, a
     * 30 mph limit held in km/h and shown in mph, and a road with no limit.
     */
    private final Advice[] advices = {
            new Advice(Advice.AdviceStatus.GpsNotReceiving, 0, 0, false),
            new Advice(Advice.AdviceStatus.GpsDisabled, 0, 0, false),
            new Advice(Advice.AdviceStatus.NetworkNotWorking, 40, 0, false),
            new Advice(Advice.AdviceStatus.NoKnownMaxSpeed, 45, 0, false),
            new Advice(Advice.AdviceStatus.Working, 45, 50, false),
            new Advice(Advice.AdviceStatus.Working, 53, 50, false),
            new Advice(Advice.AdviceStatus.Working, 62, 50, false),
            new Advice(Advice.AdviceStatus.Working, 60, 30 * MaxSpeedInterpreter.MPH2KPH, true),
            new Advice(Advice.AdviceStatus.Working, 180, Double.POSITIVE_INFINITY, false),
    };
    private int next;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            speedView.updateAdvice(advices[next]);
            // After the last sample next wraps to 0, so the cycle repeats until stop.
            next = (next + 1) % advices.length;
            handler.postDelayed(this, STEP_MILLIS);
        }
    };

    public GuiTester(SpeedView speedView) {
        this.speedView = speedView;
    }

    public void start() {
        handler.post(step);
    }

    public void stop() {
        handler.removeCallbacks(step);
    }
}
