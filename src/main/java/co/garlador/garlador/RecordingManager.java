/*
 * Keeps recordings by id and adds frames to the current one. While recording, a main-thread tick
 * takes view frames every 100 ms. The render thread adds a frame per completed GL frame instead
 * when the capture is OpenGL. captureFrame adds a single frame on demand. open chooses or creates
 * the current recording before frames are added. Switching recordings stops the old one and drops
 * it unless completed recordings are kept. Every method locks this instance, so the tick, the
 * render thread and callers never interleave.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Takes and keeps the recordings' frames: the view's at a steady rate while recording, one per
 * captureFrame, or the GL frame buffer's when the render thread completes a frame.
 */
class RecordingManager {
    /**
     * 10 fps, so frames are at least 100 ms apart.
     */
    static final int FRAME_RATE = 10;

    /**
     * Static and volatile, shared by every manager. A swap made on any thread is seen by the tick
     * and the render thread.
     */
    private static volatile ScreenCapture screenCapture = new ViewScreenCapture(0);

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by recording id; it holds the current recording and, when keep is set, the completed
     * ones.
     */
    private final Map<String, Recording> recordings = new HashMap<>();
    private RecordingConfig defaultConfig = new RecordingConfig();
    private Recording current;
    private View view;
    private boolean active;
    private boolean keep;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            synchronized (RecordingManager.this) {
                if (active) {
                    // An OpenGL capture takes its frames on the render thread.
                    if (!(screenCapture instanceof OpenGLScreenCapture)) {
                        add(view, false);
                    }
                    handler.postDelayed(this, 1000 / FRAME_RATE);
                }
            }
        }
    };

    RecordingManager(@NonNull Context context) {
    }

    static void setScreenCapture(@NonNull ScreenCapture capture) {
        screenCapture = capture;
    }

    synchronized void startRecording(@Nullable View view, @Nullable RecordingConfig config) {
        open(config);
        this.view = view;
        active = true;
        // Removing the pending tick first means a repeated start never runs two tick chains at
        // once.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    synchronized void stopRecording() {
        pause();
        if (current != null) {
            // done makes the next open with this id create a fresh recording instead of appending.
            current.done = true;
        }
    }

    synchronized void pause() {
        active = false;
        handler.removeCallbacks(tick);
        if (current != null) {
            current.pause();
        }
    }

    synchronized boolean isActive() {
        return active;
    }

    synchronized void captureFrame(@Nullable View view, @Nullable RecordingConfig config, boolean force) {
        open(config);
        // force skips the 100 ms due check, so back-to-back calls each add a frame.
        add(view, force);
    }

    /** A frame done on the render thread. */
    synchronized void onRenderComplete() {
        if (active && screenCapture instanceof OpenGLScreenCapture) {
            add(view, false);
        }
    }

    synchronized void registerScoreChange(int change) {
        if (current != null) {
            current.addScore(change);
        }
    }

    synchronized void deleteRecording(@Nullable String recordingId) {
        Recording recording = find(recordingId);
        // Pausing first stops the tick, so no frame is added after current becomes null.
        if (recording == current) {
            pause();
            current = null;
        }
        recordings.values().remove(recording);
    }

    synchronized void setKeepCompletedRecordings(boolean keep) {
        this.keep = keep;
    }

    synchronized int getNumberOfFrames(@Nullable String recordingId) {
        Recording recording = find(recordingId);
        return recording == null ? 0 : recording.getFrames().size();
    }

    @Nullable
    synchronized RecordingInfo getRecording(@Nullable String recordingId) {
        return find(recordingId);
    }

    synchronized int getFrameRate(@Nullable String recordingId) {
        Recording recording = find(recordingId);
        return recording == null ? FRAME_RATE : recording.getFrameRate();
    }

    @Nullable
    synchronized PreviewData createPreview(@Nullable String recordingId, @Nullable String sessionId) {
        Recording recording = find(recordingId);
        // Frame delay from the measured rate, for example 10 fps → 100 ms, 4 fps → 250 ms.
        return recording == null || !recording.hasMedia() ? null
            : new PreviewData(recording.getFrames(), 1000 / recording.getFrameRate());
    }

    synchronized void setDefaultRecordingConfig(@Nullable RecordingConfig config) {
        defaultConfig = config != null ? config : new RecordingConfig();
    }

    @NonNull
    synchronized RecordingConfig getDefaultRecordingConfig() {
        return defaultConfig;
    }

    /** The recording the config names, or the current or last one; never null. */
    @NonNull
    synchronized Recording resolve(@NonNull RecordingConfig config) {
        Recording recording = find(config.getId());
        // A missing recording yields a new one that is not stored in the map and is not made
        // current.
        return recording != null ? recording : new Recording(UUID.randomUUID().toString());
    }

    @Nullable
    private Recording find(@Nullable String recordingId) {
        // A null or empty id means the current recording.
        return TextUtils.isEmpty(recordingId) ? current : recordings.get(recordingId);
    }

    /**
     * Makes current the config's (else the default's) recording, or without an id the current one;
     * new if stopped or missing. The one left is completed: dropped unless kept.
     */
    private void open(@Nullable RecordingConfig config) {
        // The passed config's id wins; otherwise the default config's id is used. Neither means
        // the current recording.
        String id = config != null && !TextUtils.isEmpty(config.getId()) ? config.getId() : defaultConfig.getId();
        Recording recording = TextUtils.isEmpty(id) ? current : recordings.get(id);
        if (recording == null || recording.done) {
            recording = new Recording(TextUtils.isEmpty(id) ? UUID.randomUUID().toString() : id);
            // A new recording takes the storage's session id, so its media files are named after
            // that session.
            recording.setSessionId(ComponentFactory.getInstance().getClientStorage().getSessionId());
        }
        if (current != null && recording != current) {
            // stopRecording pauses, so active becomes false here. startRecording sets it again
            // only after open returns.
            stopRecording();
            if (!keep) {
                recordings.remove(current.getRecordingId());
            }
        }
        recordings.put(recording.getRecordingId(), recording);
        current = recording;
    }

    /** Adds a frame to the current recording when due. */
    private void add(@Nullable View view, boolean force) {
        long now = SystemClock.uptimeMillis();
        // current is always set by open before add runs. A frame is captured only when forced, or
        // when it is the first frame of a run, or when 100 ms have passed since the last one.
        Bitmap frame = force || current.due(now) ? screenCapture.capture(view) : null;
        if (frame != null) {
            current.add(frame, now);
        }
    }
}
