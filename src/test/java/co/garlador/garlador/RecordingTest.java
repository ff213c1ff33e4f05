/*
 * Exercises recording through Garlador's public calls on a 320x200 red layout whose left 160
 * pixels are a blue child. It advances the paused main looper by hand so frame timing is exact. It
 * covers timed recording, throttled single captures, pausing, scores, keeping and deleting
 * recordings, the looping GIF preview, and the OpenGL path that captures on a render thread.
 */
package co.garlador.garlador;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import co.garlador.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Recording, its facts and its preview, through Garlador's public calls. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private StandInServer server;
    private Garlador garlador;
    private FrameLayout root;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Red, with a blue left half.
        root = new FrameLayout(activity);
        root.setBackgroundColor(Color.RED);
        View blue = new View(activity);
        blue.setBackgroundColor(Color.BLUE);
        root.addView(blue, new FrameLayout.LayoutParams(160, -1));
        activity.setContentView(root, new FrameLayout.LayoutParams(320, 200));
        garlador = TestSupport.start(activity, server);
        // Runs the main-looper tasks queued during start before each test begins.
        idle(0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static void idle(long millis) {
        // Runs main-looper tasks due within the given time while advancing the clock; the tests'
        // frame timing rests on this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Bitmap frame(String id, int i) {
        return garlador.getPreviewDataForRecording(id).getFrames().get(i);
    }

    @Test
    public void recordsViewAtSteadyRate() {
        garlador.startRecording(root);
        idle(950);
        garlador.stopRecording();
        idle(500);
        // Frames at 0, 100 … 900 ms within 950 ms make 10 at 10 fps; the 500 ms after stop adds
        // none.
        assertEquals(10, garlador.getNumberOfFrames(null));
        assertEquals(10, garlador.getFrameRate(null));
        assertEquals(Color.BLUE, frame(null, 9).getPixel(10, 100));
        assertEquals(Color.RED, frame(null, 9).getPixel(300, 100));
        assertEquals(320, frame(null, 0).getWidth());
    }

    @Test
    public void captureFrameIsThrottledUnlessForced() {
        garlador.captureFrame(root);
        garlador.captureFrame(root);
        // The second immediate call is throttled away; forcing adds a frame anyway.
        assertEquals(1, garlador.getNumberOfFrames(""));
        garlador.captureFrame(root, null, true);
        assertEquals(2, garlador.getNumberOfFrames(""));
        RecordingConfig c = new RecordingConfig().id("c");
        for (int i = 0; i < 3; i++) {
            garlador.captureFrame(root, c);
            idle(200);
        }
        // Taken at 5 fps, not the 10 fps cap.
        assertEquals(3, garlador.getNumberOfFrames("c"));
        // Three frames 200 ms apart give 1000 / 200 = 5.
        assertEquals(5, garlador.getFrameRate("c"));
    }

    @Test
    public void pauseContinuesAndScoreAdds() {
        garlador.startRecording(root);
        idle(250);
        garlador.pauseRecording();
        idle(1000);
        garlador.startRecording(root);
        idle(250);
        garlador.registerScoreChange(3);
        garlador.registerScoreChange();
        // Frames at 0, 100 and 200 ms before and after the pause make 6; the 1000 ms pause adds
        // none and the rate stays 10.
        assertEquals(6, garlador.getNumberOfFrames(null));
        assertEquals(10, garlador.getFrameRate(null));
        // 3 plus 1 from the no-argument call gives 4.
        assertEquals(4, garlador.getRecordingScore(null));
        // An unknown id reads as score -1 and zero frames.
        assertEquals(-1, garlador.getRecordingScore("none"));
        assertEquals(0, garlador.getNumberOfFrames("none"));
    }

    @Test
    public void keepsDropsAndDeletesCompletedRecordings() {
        RecordingConfig x = new RecordingConfig().id("x");
        // With this default, record(null) below records under id x.
        garlador.setDefaultRecordingConfig(x);
        assertSame(x, garlador.getDefaultRecordingConfig());
        garlador.setKeepCompletedRecordings(true);
        record(null);
        record(new RecordingConfig().id("y"));
        // 50 ms allows only the frame at 0 ms.
        assertEquals(1, garlador.getNumberOfFrames("x"));
        garlador.setKeepCompletedRecordings(false);
        record(null);
        // With keeping off, completing another recording leaves y reading zero frames.
        assertEquals(0, garlador.getNumberOfFrames("y"));
        garlador.deleteRecording("x");
        assertEquals(0, garlador.getNumberOfFrames("x"));
        assertEquals(0, garlador.getNumberOfFrames(null));
    }

    private void record(RecordingConfig config) {
        garlador.startRecording(root, config);
        idle(50);
        garlador.stopRecording();
    }

    @Test
    public void previewPlaysFramesInTurn() {
        // No frames have been captured yet, so there is no preview.
        assertNull(garlador.renderPreviewOfGif());
        garlador.captureFrame(root, null, true);
        // The sampled pixel (300, 100) lies outside the blue child, so this frame reads green.
        root.setBackgroundColor(Color.GREEN);
        garlador.captureFrame(root, null, true);
        // Each frame is shown for 100 ms, which the idle steps below follow.
        assertEquals(100, garlador.getPreviewDataForRecording(null).getFrameDelay());
        GifImageView view = garlador.renderPreviewOfGif();
        root.addView(view, new FrameLayout.LayoutParams(320, 200));
        idle(0);
        assertEquals(Color.RED, pixel(view));
        idle(100);
        assertEquals(Color.GREEN, pixel(view));
        idle(100);
        // After the last frame the preview loops back to the first.
        assertEquals(Color.RED, pixel(view));
    }

    private static int pixel(View view) {
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b.getPixel(300, 100);
    }

    @Test
    public void openGlCaptureReadsOnRenderThread() throws Exception {
        garlador.setCaptureMethod(Garlador.CaptureMethod.OPENGLES2);
        garlador.startRecording(root);
        idle(500);
        // Called before any thread ran initRenderThread, so no frame is taken.
        Garlador.notifyRenderComplete();
        assertEquals(0, garlador.getNumberOfFrames(null));
        Thread render = new Thread(new Runnable() {
            @Override
            public void run() {
                Garlador.initRenderThread();
                Garlador.notifyRenderComplete();
                Garlador.notifyRenderComplete();
            }
        });
        render.start();
        render.join();
        assertEquals(1, garlador.getNumberOfFrames(null));
        assertEquals(200, frame(null, 0).getHeight());
        garlador.setCaptureMethod(Garlador.CaptureMethod.VIEW);
        idle(250);
        // Back on view capture, 250 ms adds two frames, and the third shows the blue left half.
        assertEquals(3, garlador.getNumberOfFrames(null));
        assertEquals(Color.BLUE, frame(null, 2).getPixel(10, 100));
    }
}
