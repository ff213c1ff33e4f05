package co.garlador.garlador;

import android.graphics.Bitmap;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import java.util.List;

/**
 * A recording's frames and their timing, for a preview.
 */
@Keep
public class PreviewData {
    private final List<Bitmap> frames;
    private final int frameDelay;

    PreviewData(@NonNull List<Bitmap> frames, int frameDelay) {
        this.frames = frames;
        this.frameDelay = frameDelay;
    }

    @NonNull
    public List<Bitmap> getFrames() {
        return frames;
    }

    /** Milliseconds each frame is shown. */
    public int getFrameDelay() {
        return frameDelay;
    }
}
