/*
 * Renders a view into a new ARGB_8888 bitmap whose size is the view's size times the factor
 * scaleFor derives from scale and the width.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Draws the view into a bitmap.
 */
class ViewScreenCapture extends ScreenCapture {
    private final double scale;

    ViewScreenCapture(double scale) {
        this.scale = scale;
    }

    @Nullable
    @Override
    Bitmap capture(@Nullable View view) {
        // A zero width or height would make Bitmap.createBitmap throw, so such views give null.
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        float s = scaleFor(scale, view.getWidth());
        Bitmap frame = Bitmap.createBitmap(Math.round(view.getWidth() * s), Math.round(view.getHeight() * s), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.scale(s, s);
        view.draw(canvas);
        return frame;
    }
}
