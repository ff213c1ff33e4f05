package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

/**
 * Encodes a recording into its media type's file, then uploads it. SKELETON: to be written.
 */
abstract class MediaEncoder {
    @NonNull
    static List<MediaEncoder> getEncoders() {
        return new ArrayList<>();
    }

    void encode(@NonNull Context context, @NonNull Recording recording, @NonNull ImmutableShareConfig config, @NonNull Share share,
                @NonNull ApiClient apiClient, @Nullable CyclicBarrier barrier) {
    }
}
