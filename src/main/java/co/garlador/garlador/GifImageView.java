/*
 * Shows a PreviewData's frames one at a time, stretched to the view. The frame advances every
 * getFrameDelay() milliseconds through a self-reposting runnable that starts on attach and is
 * removed on detach.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.view.View;

/**
 * Plays a preview's frames in a loop while attached.
 */
@Keep
public class GifImageView extends View {
    private final PreviewData data;
    private final Rect bounds = new Rect();
    private int index;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            // Wraps to the start: with 3 frames the index runs 0, 1, 2, 0. invalidate schedules
            // onDraw for the new frame.
            index = (index + 1) % data.getFrames().size();
            invalidate();
            postDelayed(this, data.getFrameDelay());
        }
    };

    public GifImageView(@NonNull Context context, @NonNull PreviewData data) {
        super(context);
        this.data = data;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The current frame shows at once; the first advance waits one delay.
        postDelayed(next, data.getFrameDelay());
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this the runnable would keep reposting after detach. index is kept, so
        // reattaching resumes from the same frame.
        removeCallbacks(next);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        // A null source rect draws the whole bitmap scaled into the view's bounds.
        canvas.drawBitmap(data.getFrames().get(index), null, bounds, null);
    }
}
