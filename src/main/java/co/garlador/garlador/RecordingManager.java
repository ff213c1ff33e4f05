package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Takes and keeps the recordings' frames. SKELETON: to be written.
 */
class RecordingManager {
    private static volatile ScreenCapture screenCapture;

    RecordingManager(@NonNull Context context) {
    }

    static void setScreenCapture(@NonNull ScreenCapture capture) {
        screenCapture = capture;
    }

    void startRecording(@Nullable View view, @Nullable RecordingConfig config) {
    }

    void stopRecording() {
    }

    void pause() {
    }

    boolean isActive() {
        return false;
    }

    void captureFrame(@Nullable View view, @Nullable RecordingConfig config, boolean force) {
    }

    void registerScoreChange(int change) {
    }

    void deleteRecording(@Nullable String recordingId) {
    }

    void setKeepCompletedRecordings(boolean keep) {
    }

    int getNumberOfFrames(@Nullable String recordingId) {
        return 0;
    }

    @Nullable
    RecordingInfo getRecording(@Nullable String recordingId) {
        return null;
    }

    int getFrameRate(@Nullable String recordingId) {
        return 10;
    }

    @Nullable
    PreviewData createPreview(@Nullable String recordingId, @Nullable String sessionId) {
        return null;
    }

    void setDefaultRecordingConfig(@Nullable RecordingConfig config) {
    }

    @NonNull
    RecordingConfig getDefaultRecordingConfig() {
        return new RecordingConfig();
    }

    /** The recording the config names, or the current or last one; never null. */
    @NonNull
    Recording resolve(@NonNull RecordingConfig config) {
        return new Recording(String.valueOf(config.getId()));
    }
}
