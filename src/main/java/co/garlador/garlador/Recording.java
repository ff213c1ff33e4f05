package co.garlador.garlador;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A recording's frames. SKELETON: to be written.
 */
class Recording implements RecordingInfo {
    private final String recordingId;
    private String sessionId;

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

    boolean hasMedia() {
        return false;
    }

    /** A copy of the frames, oldest first. */
    @NonNull List<Bitmap> getFrames() {
        return new ArrayList<>();
    }

    /** The rate, in frames per second, the frames were taken at. */
    int getFrameRate() {
        return 10;
    }

    @Override
    public int getScore() {
        return 0;
    }
}
