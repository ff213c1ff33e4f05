package co.garlador.garlador;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Draws the view into a bitmap. SKELETON: to be written.
 */
class ViewScreenCapture extends ScreenCapture {
    ViewScreenCapture(double scale) {
    }

    @Nullable
    @Override
    Bitmap capture(@Nullable View view) {
        return null;
    }
}
