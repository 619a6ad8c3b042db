/*
 * Custom View that draws the latest Advice as a speed gauge. yKph and SpeedViewScaling map speed
 * to height on a vertical axis. The current speed is written at its height with its unit, next to
 * a round limit sign, or a no-limit sign when the limit is infinite. GPS states show only a status
 * line, and going over the limit adds a warning underline or a red frame. updateAdvice stores each
 * advice and schedules a redraw.
 */
package com.selmezo.maxspeedalert;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

public class SpeedView extends View implements AdviceListener {
    private final Path path = new Path();
    private final Palette palette = new Palette();
    @NonNull
    private final Settings settings;
    private final SpeedViewScaling scaling = new SpeedViewScaling();
    /**
     * Starts as GpsNotReceiving, so the first frame shows "Waiting for GPS...".
     */
    private Advice advice = new Advice(Advice.AdviceStatus.GpsNotReceiving, 0, 0, false);
    private final BitmapDrawing bitmapDrawing;
    private MapDrawing mapDrawing;
    private GuiTester guiTester;

    public SpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bitmapDrawing = new BitmapDrawing(this);
        settings = new Settings(context);
        palette.init(isInEditMode(), context);
        mapDrawing = new MapDrawing(context);
    }

    public void demoMap() {
        invalidate();
    }

    /**
     * Toggles a GuiTester: a second call stops and drops the running one.
     */
    public void demoGui() {
        if (guiTester != null) {
            guiTester.stop();
            guiTester = null;
        } else {
            guiTester = new GuiTester(this);
            guiTester.start();
        }
        invalidate();
    }

    public void stop() {
        if (guiTester != null) {
            guiTester.stop();
            guiTester = null;
        }
    }

    /**
     * The axis top is the larger of the two shown numbers, but at least 130, and it falls back to
     * the speed alone when the limit is infinite. Example: speed 80 and limit 100 give a top of
     * 130, so yKph(65) is fraction 0.5, which on a view 1000 px high is y = (0.92 − 0.5 × 0.67) ×
     * 1000 = 585.
     */
    public float yKph(double kph) {
        // Depending on what needs and can be displayed, determine what the maximum speed for the axis is.
        double maxSpeedForAxis = Math.max(advice.getSpeedNumber(), advice.getMaxSpeedNumber());  // For example 100
        if (Double.isInfinite(maxSpeedForAxis)) {
            maxSpeedForAxis = advice.getSpeedNumber();
        }
        if (maxSpeedForAxis < 130) {
            maxSpeedForAxis = 130;
        }
        float yFractionMin = (float) (kph / maxSpeedForAxis);  // kph = maxSpeedForAxis -> fraction = 1, kph = 0 -> fraction = 0
        return scaling.y(yFractionMin);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // scaling must take the new size before the text size and sign radius are read from it.
        bitmapDrawing.onSizeChanged();
        scaling.onSizeChanged(w, h);
        palette.applyTextSize(scaling.textSize());
        palette.applySignRadius(scaling.signRadius());
        if (mapDrawing != null) {
            mapDrawing.setSize(w, h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bitmap layer and the optional debug map are painted first, so the text and the sign
        // go on top.
        bitmapDrawing.onDraw(canvas);
        if (mapDrawing != null && drawMap()) {
            mapDrawing.onDraw(canvas);
        }
        switch (advice.getAdviceStatus()) {
            case GpsDisabled:
                drawStatusText(canvas, "GPS disabled");
                break;
            case GpsNotReceiving:
                drawStatusText(canvas, "Waiting for GPS...");
                break;
            default:
                if (!drawMap()) {
                    drawAxes(canvas);
                }
                if (advice.getMaxSpeedNumber() > 0) {
                    drawSign(canvas);
                }
                double kph = advice.getKph();
                // The speed text sits at 0.6 right of centre at its speed's height, and its
                // returned bounds place the warning underline.
                RectF rectSpeed = DrawUtil.drawTextCentered(canvas, palette.whiteItalic, "" + (int) Math.round(advice.getSpeedNumber()), scaling.x(0.6f), yKph(kph));
                DrawUtil.drawTextCentered(canvas, palette.smallItalic, getUnit(), scaling.x(0.6f) + 0.45f * scaling.textSize(), yKph(kph) + 0.8f * scaling.textSize());
                // The yellow underline compares the shown numbers, while the red level compares
                // kph against the warning margin from Settings. Example: limit 50, speed 56 and
                // margin 5 give red, with a frame inset 5 px from the view edges.
                if (advice.getMaxSpeedNumber() > 0 && advice.getSpeedNumber() > advice.getMaxSpeedNumber()) {
                    Paint paint = palette.yellowWarningStroke;
                    if (advice.getKph() - advice.getMaxKph() > settings.getWarningMargin()) {
                        paint = palette.redWarningStroke;
                        final float r = 5;
                        canvas.drawRect(r, r, scaling.getWidth() - r, scaling.getHeight() - r, paint);
                    }
                    float y = rectSpeed.bottom + paint.getStrokeWidth();
                    canvas.drawLine(rectSpeed.left, y, rectSpeed.right, y, paint);
                }
                if (!drawMap()) {
                    drawArrow(canvas);
                }
                break;
        }
    }

    private boolean drawMap() {
        return settings.showDebugMap();
    }

    private void drawAxes(Canvas canvas) {
        canvas.drawLine(scaling.x(0), scaling.y(1) - scaling.signRadius(), scaling.x(0), scaling.y(0), palette.lightGreyStroke);
        canvas.drawLine(scaling.x(-0.05f), scaling.y(0), scaling.x(0.05f), scaling.y(0), palette.lightGreyStroke);
    }

    @NonNull
    private String getUnit() {
        return advice.isMph() ? "MPH" : "km/h";
    }

    private void drawStatusText(Canvas canvas, String txt) {
        DrawUtil.drawTextCentered(canvas, palette.mediumWhite, txt, scaling.x(0), scaling.getHeight() / 2.0f);
    }

    private void drawSign(Canvas canvas) {
        // Sign
        float signRadius = scaling.signRadius();
        // An infinite limit has no height on the axis, so the no-limit sign is drawn at the fixed
        // fraction 0.8.
        if (Double.isInfinite(advice.getMaxSpeedNumber())) {

            drawNoLimit(canvas, signRadius);
        } else {

            // Axis
            path.reset();
            float yo = yKph(advice.getMaxKph());
            path.moveTo(scaling.x(0), yo);
            path.lineTo(scaling.x(-0.08f), yo);
            canvas.drawPath(path, palette.lightGreyStroke);

            // Background of sign
            float xSign = scaling.x(-0.5f);
            float ySign = yKph(advice.getMaxKph());
            // The shadow is offset by 4% of the shorter side, and the off-white disc at 0.75 of
            // the radius leaves a red ring.
            final float s = 0.04f * scaling.usedWidth();
            DrawUtil.drawCircleForGradient(canvas, xSign + s, ySign + s, signRadius, palette.paintShadow);
            DrawUtil.drawCircleForGradient(canvas, xSign, ySign, 4 + signRadius, palette.gradientFill);
            canvas.drawCircle(xSign, ySign, signRadius, palette.filledRed);
            float innerRadius = signRadius * 0.75f;
            canvas.drawCircle(xSign, ySign, innerRadius, palette.filledOffWhite);
            DrawUtil.drawTextCentered(canvas, palette.blackStraight, "" + (int) Math.round(advice.getMaxSpeedNumber()), xSign, ySign);
        }
    }

    private void drawNoLimit(Canvas canvas, float signRadius) {
        float xSign = scaling.x(-0.5f);
        float ySign = scaling.y(0.8f);
        // Three parallel diagonals are drawn: one through the centre, one shifted by +offset in x
        // and y, and one by −offset, where offset is a fiftieth of the shorter side.
        float offset = scaling.usedWidth() / 50.0f;
        canvas.drawCircle(xSign, ySign, signRadius, palette.filledOffWhite);
        // 3 streeps
        float signRadius2 = 0.95f * signRadius;
        canvas.drawLine(xSign - 0.6f * signRadius2, ySign + 0.8f * signRadius2, xSign + 0.6f * signRadius2, ySign - 0.8f * signRadius2, palette.blackStroke);
        xSign += offset;
        ySign += offset;
        canvas.drawLine(xSign - 0.6f * signRadius2, ySign + 0.8f * signRadius2, xSign + 0.6f * signRadius2, ySign - 0.8f * signRadius2, palette.blackStroke);
        // These four steps first undo the +offset shift and then apply −offset.
        xSign -= offset;
        ySign -= offset;
        xSign -= offset;
        ySign -= offset;
        canvas.drawLine(xSign - 0.6f * signRadius2, ySign + 0.8f * signRadius2, xSign + 0.6f * signRadius2, ySign - 0.8f * signRadius2, palette.blackStroke);
    }

    private void drawArrow(Canvas canvas) {
        // The arrow is a twelfth of the shorter side long and h is a fifth of that; it lies just
        // right of the axis at the current speed's height.
        float l = scaling.usedWidth() / 12.0f;
        float h = l / 5.0f;
        float xo = scaling.x(0) + 0.03f * scaling.usedWidth();
        float yo = yKph(advice.getKph());
        DrawUtil.drawArrow(canvas, palette.lightGreyStroke, xo + l, yo, xo, yo, h);
    }

    @Override
    public void updateAdvice(Advice advice) {
        // invalidate only schedules onDraw, and Android requires it to be called on the UI thread.
        this.advice = advice;
        invalidate();
    }
}
