package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

/**
 * Encodes a recording into its media type's file, then uploads it.
 */
abstract class MediaEncoder {
    final MediaType type;

    MediaEncoder(@NonNull MediaType type) {
        this.type = type;
    }

    /** One encoder per available media type: GIF always, MP4 with an H.264 encoder. */
    @NonNull
    static List<MediaEncoder> getEncoders() {
        List<MediaEncoder> encoders = new ArrayList<>();
        encoders.add(new GifEncoder());
        if (Mp4Encoder.hasH264Encoder()) {
            encoders.add(new Mp4Encoder());
        }
        return encoders;
    }

    /** Writes the frames, oldest first, taken at frameRate per second, into the file. */
    abstract void write(@NonNull List<Bitmap> frames, int frameRate, @NonNull File file) throws Exception;

    /**
     * Encodes on a thread of its own; after encoding it waits at the barrier (when given) for the
     * other encoders, then uploads the file. Failures are logged.
     */
    void encode(@NonNull final Context context, @NonNull Recording recording, @NonNull ImmutableShareConfig config, @NonNull final Share share,
                @NonNull final ApiClient apiClient, @Nullable final CyclicBarrier barrier) {
        final List<Bitmap> frames = recording.getFrames();
        final int frameRate = recording.getFrameRate();
        final File file = type.createFile(context, recording.getRecordingId(), recording.getSessionId());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean encoded = false;
                try {
                    write(frames, frameRate, file);
                    encoded = true;
                } catch (Throwable e) {
                    Logger.warn(e);
                }
                if (barrier != null) {
                    try {
                        barrier.await();
                    } catch (Exception e) {
                        Logger.warn(e);
                    }
                }
                if (encoded) {
                    apiClient.uploadMedia(context, type, file, share);
                }
            }
        }, "GarladorEncoder-" + type).start();
    }
}
