package com.selmezo.maxspeedalert;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class DrawUtil {
    /**
     * Draws the text with its bounds centred on (x, y) and returns those bounds.
     */
    public static RectF drawTextCentered(Canvas canvas, Paint paint, String text, float x, float y) {
        final Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        final RectF covered = new RectF(x - bounds.width() / 2.0f, y - bounds.height() / 2.0f,
                x + bounds.width() / 2.0f, y + bounds.height() / 2.0f);
        canvas.drawText(text, covered.left - bounds.left, covered.bottom - bounds.bottom, paint);
        return covered;
    }

    /**
     * A line from (x0, y0) to (x1, y1), with a head of two strokes of length head at (x1, y1).
     */
    public static void drawArrow(Canvas canvas, Paint paint, float x0, float y0, float x1, float y1, float head) {
        canvas.drawLine(x0, y0, x1, y1, paint);
        final double angle = Math.atan2(y0 - y1, x0 - x1);
        final double spread = Math.toRadians(30);
        for (double side : new double[] {angle - spread, angle + spread}) {
            canvas.drawLine(x1, y1, x1 + head * (float) Math.cos(side), y1 + head * (float) Math.sin(side), paint);
        }
    }

    /**
     * The paint's shader is centred on the origin, so the canvas is moved to the circle's centre.
     */
    public static void drawCircleForGradient(Canvas canvas, float x, float y, float radius, Paint paint) {
        canvas.save();
        canvas.translate(x, y);
        canvas.drawCircle(0, 0, radius, paint);
        canvas.restore();
    }
}
