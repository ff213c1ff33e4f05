package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

/**
 * The media files a recording is encoded into.
 */
enum MediaType {
    GIF(".gif", "image/gif"),
    MP4(".mp4", "video/mp4");

    public final String extension;
    final String mimeType;

    MediaType(String extension, String mimeType) {
        this.extension = extension;
        this.mimeType = mimeType;
    }

    /**
     * GIF always; MP4 where the device has an H.264 encoder.
     */
    boolean isAvailable(@NonNull Context context) {
        return this == GIF || Mp4Encoder.hasH264Encoder();
    }

    /**
     * The file of this type for the recording: the same file for the same recording.
     */
    @NonNull
    File createFile(@NonNull Context context, @Nullable String recordingId, @Nullable String sessionId) {
        return new File(AndroidUtils.getMediaDir(context), sessionId + "-" + recordingId + extension);
    }
}
