package co.garlador.garlador;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Reads the frame buffer on the render thread. SKELETON: to be written.
 */
class OpenGLScreenCapture extends ScreenCapture {
    OpenGLScreenCapture(int glesVersion, double scale) {
    }

    @Nullable
    @Override
    Bitmap capture(@Nullable View view) {
        return null;
    }
}
