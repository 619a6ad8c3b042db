package com.selmezo.maxspeedalert;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

/**
 * Sounds a short warning each time the speed crosses the warning margin above the limit, when the
 * sound setting allows it for the app being visible or in the background.
 */
public class AudioNotification implements AdviceListener {
    private static final int TONE_MILLIS = 300;

    private final Settings settings;
    private final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
    private boolean beyondMargin;

    public AudioNotification(Context context) {
        settings = new Settings(context);
    }

    @Override
    public void updateAdvice(Advice advice) {
        final boolean wasBeyondMargin = beyondMargin;
        beyondMargin = advice.getMaxKph() > 0 && advice.getKph() - advice.getMaxKph() > settings.getWarningMargin();
        if (beyondMargin && !wasBeyondMargin && soundAllowed()) {
            Log.i("SpeedHandler", "Sounding warning at " + advice.getKph() + " for max " + advice.getMaxKph());
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, TONE_MILLIS);
        }
    }

    private boolean soundAllowed() {
        return StartStopLogic.getInstance().isAppVisible() ? settings.soundWhenVisible() : settings.soundWhenBackground();
    }

    public void stop() {
        toneGenerator.release();
    }
}
