/*
 * Holds the view's background image: onSizeChanged decodes the drawable and scales it to the
 * view's current size, and onDraw paints it from the top-left corner.
 */
package com.selmezo.maxspeedalert;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

/**
 * The view's background image, scaled to the view whenever its size changes.
 */
public class BitmapDrawing {
    private final View view;
    private Bitmap bitmap;

    public BitmapDrawing(View view) {
        this.view = view;
    }

    public void onSizeChanged() {
        // A view that is not laid out yet has a zero size, so scaling is skipped and onDraw draws
        // nothing until a real size arrives.
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            final Bitmap source = BitmapFactory.decodeResource(view.getResources(), R.drawable.background);
            bitmap = Bitmap.createScaledBitmap(source, view.getWidth(), view.getHeight(), true);
        }
    }

    public void onDraw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }
}
