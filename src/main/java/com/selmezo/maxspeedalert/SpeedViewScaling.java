/*
 * Maps normalized drawing coordinates to pixels for SpeedView; every value is zero until
 * onSizeChanged sets the size.
 */
package com.selmezo.maxspeedalert;

public class SpeedViewScaling {
    private int width = 0;
    private int height = 0;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int usedWidth() {
        return Math.min(width, height);
    }

    /**
     * The range −1..1 spans the shorter side around the horizontal centre, less a 12.5% margin: on
     * a view 1000 px wide and high, x(−0.5) = 500 − 0.875 × 0.5 × 500 = 281.25.
     */
    public float x(float minus1ToPlus1) {
        final float marginFrac = 0.125f;
        return width / 2.0f + (1 - marginFrac) * minus1ToPlus1 * (usedWidth() / 2.0f);
    }

    /**
     * Fraction 0 maps to 92% of the height and 1 maps to 25%, so larger values sit higher.
     */
    public float y(float fraction) {
        final float marginFrac = 0.25f;
        final float marginFrac2 = 0.08f;
        float usedFraction = (1 - marginFrac - marginFrac2);
        return (1 - marginFrac2 - fraction * usedFraction) * height;
    }

    public float textSize() {
        return usedWidth() / 7.0f;
    }

    public float signRadius() {
        return 0.18f * usedWidth();
    }

    public void onSizeChanged(int w, int h) {
        width = w;
        height = h;
    }
}
