package co.garlador.garlador;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Takes one frame.
 */
abstract class ScreenCapture {
    @Nullable
    abstract Bitmap capture(@Nullable View view);

    /** The scale, or for 0 the one that makes the width at most 480 px. */
    static float scaleFor(double scale, int width) {
        return (float) (scale > 0 ? scale : Math.min(1, 480.0 / width));
    }
}
