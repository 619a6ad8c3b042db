/*
 * Draws the live map around the current position onto a canvas. The current tile's roads are
 * projected with spherical Mercator and scaled to the screen, with the matched road in red. The
 * position gets a heading arrow and an accuracy circle, and a text block shows the limit, speed
 * and GPS state. At each onDraw the data is read from the SpeedHandler held by the Orchestration
 * singleton, and setSize must be called with the view size before drawing gives sensible scales.
 */
package com.selmezo.maxspeedalert;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;

public class MapDrawing {
    /**
     * Metres shown across the shorter screen side; with a 1080 px short side that is 1080 / 500 =
     * 2.16 px per metre.
     */
    private static final float zoomWidth = 500;

    /**
     * Zero until setSize is called, which makes every scale and pixelsPerMeter zero.
     */
    private int width, height;
    private final Paint paintTrail;
    private final Paint paintAccuracy;
    private final Paint paintRoad;
    private final Paint paintRoadSelected;
    private final Context context;

    public MapDrawing(Context context) {
        this.context = context;
        paintTrail = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintTrail.setColor(Color.WHITE);
        paintTrail.setStrokeWidth(2);

        paintRoadSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintRoadSelected.setColor(Color.RED);
        paintRoadSelected.setStyle(Paint.Style.STROKE);
        paintRoadSelected.setStrokeWidth(10);

        paintRoad = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintRoad.setColor(Color.GRAY);
        paintRoad.setStyle(Paint.Style.STROKE);
        paintRoad.setStrokeWidth(10);


        paintAccuracy = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintAccuracy.setPathEffect(new DashPathEffect(new float[] {10, 20}, 0));
        paintAccuracy.setStyle(Paint.Style.STROKE);
        paintAccuracy.setColor(Color.WHITE);

        paintMessage = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintMessage.setColor(Color.LTGRAY);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;

        // Text sizes follow the shorter side: at 1080 px the trail text is 32.4 px and messages
        // are 54 px.
        paintTrail.setTextSize(scale(0.03f));
        paintMessage.setTextSize(scale(0.05f));
    }

    public void onDraw(Canvas canvas) {
        final SpeedHandler speedHandler = getSpeedHandler();
        // Nothing is drawn without a SpeedHandler; without a tile or a position, a centred message
        // replaces the map.
        if (speedHandler!=null){
            Tile tile = speedHandler.getCurrentTile();
            if (tile == null){
                showMessage(canvas, context.getString(R.string.no_map));
            } else if (pos() == null){
                showMessage(canvas, context.getString(R.string.no_position));
            } else {
                drawTile(canvas);
                drawPosition(canvas);
                drawLog(canvas);
            }
        }
    }

    private float pixelsPerMeter(){
        return Math.min(height, width) / zoomWidth;
    }

    private PointF center(){
        // todo this can be calculated and buffered
        return new PointF(width / 2.0f, height / 2.0f);
    }

    private float scale(float fraction){
        return Math.min(height, width)*fraction;
    }

    /**
     * Both the node and the current position are projected, and their difference in Mercator
     * metres is scaled around the screen centre; y is subtracted because screen y grows downward.
     * Example on a 1080×1920 view: a node 10 m east and 20 m north of the position lands at (540 +
     * 21.6, 960 − 43.2) = (561.6, 916.8).
     */
    private PointF toPoint(LatLon32 loc) {
        final double x = SphericalMercator.lon2x(loc.getLon());
        final double y = SphericalMercator.lat2y(loc.getLat());

        final double x0 = SphericalMercator.lon2x(pos().getLon());
        final double y0 = SphericalMercator.lat2y(pos().getLat());
        final float dx = (float) (x - x0);
        final float dy = (float) (y - y0);

        // todo this can be calculated and buffered
        final float px = center().x + pixelsPerMeter() * dx;
        final float py = center().y - pixelsPerMeter() * dy;

        return new PointF(px,py);
    }

    private SpeedPos speedPos() { return getSpeedHandler().getCurrentSpeedPos(); }
    private LatLon32 pos() { return speedPos().getPos(); }

    private void drawPosition(Canvas canvas) {
        // Sine drives x and cosine drives y, so bearing 0 points straight up and 90 points right;
        // the arrow is 7% of the shorter side long.
        final double radians = Math.toRadians(speedPos().getBearing());

        canvas.drawCircle(center().x, center().y, scale(0.01f), paintTrail);
        DrawUtil.drawArrow(canvas, paintTrail, center().x, center().y,
                scale(0.07f) * (float)(Math.sin(radians)) + center().x,
                center().y - scale(0.07f) * (float)(Math.cos(radians)),
                20);

        // The accuracy radius uses the map scale, so 20 m at 2 px/m gives a 40 px circle on the
        // equator; elsewhere Mercator stretches the metres by 1/cos(latitude), as for the roads.
        canvas.drawCircle(center().x, center().y,
                pixelsPerMeter() * (float)(speedPos().getAccuracyMeter() / Math.cos(Math.toRadians(pos().getLat()))),
                paintAccuracy);
    }

    private void drawTile(Canvas canvas) {
        final SpeedHandler speedHandler = getSpeedHandler();

        Tile tile = speedHandler.getCurrentTile();
        MapMatcher.Match match = speedHandler.getCurrentMatch();
        MapWay matchedWay = null;
        if (match!=null) {
            matchedWay = match.way;
        }

        // todo compute less (avoid the double "toPoint()" below)
        for (MapWay mw : tile) {
            for (int i = 0; i < mw.Nodes.length - 1; ++i) {
                final PointF from = toPoint(mw.Nodes[i]);
                final PointF to = toPoint(mw.Nodes[i + 1]);

                final Paint p = (mw == matchedWay) ? paintRoadSelected : paintRoad;
                // One-way roads get arrows pointing in node order instead of plain lines.
                if (mw.isOneWay()){
                    DrawUtil.drawArrow(canvas, p, from.x, from.y, to.x, to.y, 30);
                } else {
                    canvas.drawLine(from.x, from.y, to.x, to.y, p);
                }


            }
        }
    }

    private void drawLog(Canvas canvas) {
        String speedString = "";
        double maxSpeed = 0;
        MapMatcher.Match match = getSpeedHandler().getCurrentMatch();
        if (match != null) {
            speedString = match.way.Speed;
            maxSpeed = match.maxSpeed;
        }

        // Speed and accuracy are truncated to whole numbers for display.
        int kph = (int) speedPos().getKph();
        int accuracyM = (int) speedPos().getAccuracyMeter();

        final String msg = speedString + "\n" +
                "max: " + maxSpeed + "\n" +
                kph + " kph\n" +
                accuracyM + "m accuracy\n" +
                speedPos().getGpsStatus();

        // The text starts at the left edge with its first baseline 50 px down.
        drawMultiline(canvas, msg, 0, 50, paintTrail);
    }

    public static void drawMultiline(Canvas canvas, String str, float x, float y, Paint paint ) {
        for (String line : str.split("\n")) {
            canvas.drawText(line, x, y, paint);
            // ascent is negative, so this moves down by the full line height.
            y += -paint.ascent() + paint.descent();
        }
    }

    private final Paint paintMessage;
    private void showMessage(Canvas canvas, String msg) {
        // Centred horizontally and three quarters of the way down the view.
        DrawUtil.drawTextCentered(canvas, paintMessage, msg, width/2.0f, 3.0f*height/4);
    }

    public SpeedHandler getSpeedHandler(){
        return Orchestration.getInstance().getSpeedHandler();
    }

}
