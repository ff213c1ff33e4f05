/*
 * Captures the current GL frame buffer as a Bitmap. It must run on the render thread with a GL
 * context current. It takes the size from the viewport, or from the view when the viewport is
 * empty. It flips the rows and scales the result.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.support.annotation.Nullable;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the frame buffer on the render thread; GLES 3 as GLES 2.
 */
class OpenGLScreenCapture extends ScreenCapture {
    private final double scale;

    OpenGLScreenCapture(int glesVersion, double scale) {
        this.scale = scale;
    }

    @Nullable
    @Override
    Bitmap capture(@Nullable View view) {
        int[] viewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        int width = viewport[2];
        int height = viewport[3];
        if (width == 0 && view != null) {
            // No viewport: the view's size.
            width = view.getWidth();
            height = view.getHeight();
        }
        // A zero size would make the allocation and createBitmap fail, so no frame is returned
        // instead.
        if (width == 0 || height == 0) {
            return null;
        }
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        // Reads from the viewport's origin. The RGBA bytes copy directly into ARGB_8888, whose
        // in-memory byte order is RGBA.
        GLES20.glReadPixels(viewport[0], viewport[1], width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        Bitmap raw = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        raw.copyPixelsFromBuffer(pixels);
        // GL rows run bottom up.
        float s = scaleFor(scale, width);
        Matrix matrix = new Matrix();
        // The negative y scale flips the image vertically. With scale 0 and width 960, s = 0.5.
        matrix.setScale(s, -s);
        return Bitmap.createBitmap(raw, 0, 0, width, height, matrix, true);
    }
}
