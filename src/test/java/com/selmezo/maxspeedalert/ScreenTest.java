/*
 * Checks what SpeedView paints by rendering it into an ARGB_8888 bitmap and counting or sampling
 * pixels of exact colours. draw renders the view at its laid-out size, count tallies the pixels
 * equal to one colour, and show feeds a Working advice and redraws. The tests cover colouring
 * against the limit, the debug map, redrawing after coming back, and the demo sequence and its
 * stop.
 */
package com.selmezo.maxspeedalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics makes view.draw rasterise real pixels; every pixel count below relies on it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenTest extends PhoneTestBase {
    /**
     * count compares with ==, so only pixels of exactly this opaque orange count, not antialiased
     * edges that blend it.
     */
    private static final int YELLOW = Color.rgb(0xff, 0x99, 0x00);

    private static Bitmap draw(View view) {
        // The view must already be laid out: createBitmap throws for a zero width or height.
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int count(Bitmap bitmap, int color) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                n += bitmap.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }

    private Bitmap show(SpeedView view, double kph, double maxKph, boolean mph) {
        view.updateAdvice(new Advice(Advice.AdviceStatus.Working, kph, maxKph, mph));
        return draw(view);
    }

    @Test
    public void speedIsUnderlinedOverTheLimitAndFramedBeyondTheMargin() {
        final SpeedView view = open().getSpeedView();
        final Bitmap under = show(view, 45, 50, false);
        // Under the limit: a large red sign, no yellow, and no red at the left edge where the
        // frame would be.
        assertTrue("limit sign", count(under, Color.RED) > 1000);
        assertEquals(0, count(under, YELLOW));
        assertNotEquals(Color.RED, under.getPixel(5, view.getHeight() / 2));

        // 53 against 50 is 3 km/h over, inside the margin, so yellow appears.
        assertTrue(count(show(view, 53, 50, false), YELLOW) > 100);

        // 62 is 12 over: the yellow gives way to a red frame, sampled 5 px in from the left at
        // mid-height.
        final Bitmap beyond = show(view, 62, 50, false);
        assertEquals(0, count(beyond, YELLOW));
        assertEquals(Color.RED, beyond.getPixel(5, view.getHeight() / 2));

        // 60 km/h is 37 mph against a 30 mph sign: over, and beyond the 5 km/h margin.
        assertEquals(Color.RED, show(view, 60, 30 * MaxSpeedInterpreter.MPH2KPH, true).getPixel(5, view.getHeight() / 2));

        // An infinite limit draws no red at all, only the black strokes of the no-limit sign.
        final Bitmap noLimit = show(view, 180, Double.POSITIVE_INFINITY, false);
        assertEquals(0, count(noLimit, Color.RED));
        assertTrue("no-limit sign's strokes", count(noLimit, Color.BLACK) > 500);
    }

    @Test
    public void debugMapShowsTheMatchedRoadInRed() throws Exception {
        startServer(0);
        // commit writes synchronously, so the setting is in place before the view is opened.
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean("pref_debugMap", true).commit();
        final SpeedView view = open().getSpeedView();
        final int lightGrey = Color.LTGRAY;
        assertTrue("no map message", count(draw(view), lightGrey) > 20);

        fix(13.4230, 45);
        fix(13.4260, 45);
        final Bitmap map = draw(view);
        // The position is at the centre, on the road, which runs east to the edge.
        assertEquals(Color.RED, map.getPixel(view.getWidth() - 3, view.getHeight() / 2));
        assertEquals(0, count(map, lightGrey));
    }

    @Test
    public void comingBackWithoutBackgroundShowsTheNewFixes() {
        setPref("pref_soundWarning", "v");
        setPref("pref_serverUrl", "http://127.0.0.1:1/");
        final SpeedView view = open().getSpeedView();
        phone.leave();
        phone.comeBack();
        // Snapshot after coming back and before any fix; the redraw after one fix must differ from
        // it.
        final Bitmap waiting = draw(view);
        fix(13.4230, 45);
        assertFalse(waiting.sameAs(draw(view)));
    }

    @Test
    public void demoGuiStepsThroughItsAdvicesUntilStopped() {
        final List<Advice> shown = new ArrayList<>();
        // Records every advice the demo passes on, then draws it as usual.
        final SpeedView view = new SpeedView(phone.app, null) {
            @Override
            public void updateAdvice(Advice advice) {
                shown.add(advice);
                super.updateAdvice(advice);
            }
        };
        view.demoGui();
        phone.pass(9000);
        final Set<Advice.AdviceStatus> statuses = new HashSet<>();
        boolean mph = false, noLimit = false;
        for (Advice a : shown) {
            statuses.add(a.getAdviceStatus());
            mph |= a.isMph();
            noLimit |= Double.isInfinite(a.getMaxKph());
        }
        // Every status of the enum must have been shown, with at least one mph advice and one
        // without a limit.
        assertEquals(Advice.AdviceStatus.values().length, statuses.size());
        assertTrue(mph && noLimit);

        view.stop();
        // After stop, 3 more simulated seconds must add no advice.
        final int n = shown.size();
        phone.pass(3000);
        assertEquals(n, shown.size());
    }
}
