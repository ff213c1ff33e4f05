package co.garlador.garlador;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Takes one frame. SKELETON: to be written.
 */
abstract class ScreenCapture {
    @Nullable
    abstract Bitmap capture(@Nullable View view);
}
