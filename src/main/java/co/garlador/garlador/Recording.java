package co.garlador.garlador;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * A recording's frames (the last 50, for memory) and its score.
 */
class Recording implements RecordingInfo {
    private final String recordingId;
    private String sessionId;
    private final ArrayDeque<Bitmap> frames = new ArrayDeque<>();
    private int score;
    private int intervals;
    private long elapsed;
    private long last;
    /** Stopped: starting its id again makes a new one. */
    boolean done;

    Recording(@NonNull String recordingId) {
        this.recordingId = recordingId;
    }

    @NonNull String getRecordingId() {
        return recordingId;
    }

    @Nullable String getSessionId() {
        return sessionId;
    }

    void setSessionId(@Nullable String sessionId) {
        this.sessionId = sessionId;
    }

    synchronized boolean hasMedia() {
        return !frames.isEmpty();
    }

    /** A copy of the frames, oldest first. */
    @NonNull synchronized List<Bitmap> getFrames() {
        return new ArrayList<>(frames);
    }

    /** The rate, in frames per second, the frames were taken at; the steady rate at most. */
    synchronized int getFrameRate() {
        int max = RecordingManager.FRAME_RATE;
        return elapsed > 0 ? Math.max(1, Math.min(max, Math.round(intervals * 1000f / elapsed))) : max;
    }

    @Override
    public synchronized int getScore() {
        return score;
    }

    synchronized void addScore(int change) {
        score += change;
    }

    /** No frame of this run taken within the rate's interval. */
    synchronized boolean due(long now) {
        return last == 0 || now - last >= 1000 / RecordingManager.FRAME_RATE;
    }

    synchronized void add(@NonNull Bitmap frame, long now) {
        if (last > 0) {
            elapsed += now - last;
            intervals++;
        }
        last = now;
        frames.add(frame);
        if (frames.size() > 50) {
            frames.removeFirst();
        }
    }

    /** Ends a run: the gap to the next frame is not counted in the rate. */
    synchronized void pause() {
        last = 0;
    }
}
