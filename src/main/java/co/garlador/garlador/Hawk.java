package co.garlador.garlador;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import okio.Buffer;

/**
 * Hawk request signing. SKELETON: to be written.
 */
class Hawk {
    enum HawkAlgorithm { HMAC_SHA256 }

    Hawk(@NonNull String id, @NonNull String key, @NonNull HawkAlgorithm algorithm) {
    }

    @NonNull
    String createAuthorization(@NonNull String url, @NonNull String method, @Nullable String contentType, @Nullable String ext, @Nullable Buffer body) {
        return "";
    }

    static void setOffset(long serverMillis) {
    }

    static long now() {
        return System.currentTimeMillis() + ClockOffset.getLocalTimeOffset();
    }
}
