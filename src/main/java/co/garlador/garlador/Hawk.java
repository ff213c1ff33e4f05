/*
 * Builds Hawk Authorization header values for requests, keyed by an id and a UTF-8 key. The
 * timestamps come from a clock kept aligned with the server through a stored offset.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.security.SecureRandom;

import okhttp3.HttpUrl;
import okio.Buffer;
import okio.ByteString;

/**
 * Hawk request signing (Hawk 1 header scheme, HMAC-SHA256).
 */
class Hawk {
    enum HawkAlgorithm { HMAC_SHA256 }

    private static final SecureRandom random = new SecureRandom();

    private final String id;
    private final ByteString key;

    Hawk(@NonNull String id, @NonNull String key, @NonNull HawkAlgorithm algorithm) {
        this.id = id;
        this.key = ByteString.encodeUtf8(key);
    }

    /**
     * The Authorization header value; the payload hash is included when a body is given.
     */
    @NonNull
    String createAuthorization(@NonNull String url, @NonNull String method, @Nullable String contentType, @Nullable String ext, @Nullable Buffer body) {
        HttpUrl u = HttpUrl.get(url);
        String resource = u.encodedPath() + (u.encodedQuery() != null ? "?" + u.encodedQuery() : "");
        // Seconds, taken from the server-corrected clock of now().
        String ts = String.valueOf(now() / 1000);
        // Masking with Long.MAX_VALUE clears the sign bit, so the nonce is a non-negative base-36
        // number.
        String nonce = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
        String hash = null;
        if (body != null) {
            // snapshot copies the body's bytes without consuming the buffer, so the body can still
            // be sent.
            hash = new Buffer().writeUtf8("hawk.1.payload\n" + contentType + "\n").write(body.snapshot())
                .writeUtf8("\n").sha256().base64();
        }
        // The field order and the trailing newline are fixed. The host and port come from the URL,
        // with HttpUrl giving the scheme's default port when none is written.
        String normalized = "hawk.1.header\n" + ts + "\n" + nonce + "\n" + method.toUpperCase() + "\n" + resource + "\n"
            + u.host() + "\n" + u.port() + "\n" + (hash != null ? hash : "") + "\n" + (ext != null ? ext : "") + "\n";
        String mac = ByteString.encodeUtf8(normalized).hmacSha256(key).base64();
        return "Hawk id=\"" + id + "\", ts=\"" + ts + "\", nonce=\"" + nonce + "\""
            + (hash != null ? ", hash=\"" + hash + "\"" : "")
            + (ext != null ? ", ext=\"" + ext + "\"" : "")
            + ", mac=\"" + mac + "\"";
    }

    /**
     * Sets the clock offset from the server's time, and keeps it for the next start().
     */
    static void setOffset(long serverMillis) {
        // Example: server 10,000 ms and device 9,000 ms give an offset of +1,000. It goes to
        // ClockOffset and to preferences under garlador-local-time-offset.
        long offset = serverMillis - System.currentTimeMillis();
        ClockOffset.setLocalTimeOffset(offset);
        ComponentFactory.getInstance().getPreferences().edit().putLong("garlador-local-time-offset", offset).apply();
    }

    static long now() {
        return System.currentTimeMillis() + ClockOffset.getLocalTimeOffset();
    }
}
