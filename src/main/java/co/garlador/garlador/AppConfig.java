/*
 * Splits the config string into app id, API key and events URL. It rejects the string unless the
 * first two parts are non-empty and the third has an http or https scheme.
 */
package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.NonNull;

/**
 * The app's config string, "appId:secretKey:eventsUrl".
 */
final class AppConfig {
    private final String appId;
    private final String apiKey;
    private final String eventsUrl;

    private AppConfig(String appId, String apiKey, String eventsUrl) {
        this.appId = appId;
        this.apiKey = apiKey;
        this.eventsUrl = eventsUrl;
    }

    /**
     * @throws IllegalArgumentException when the string is malformed
     */
    @NonNull
    static AppConfig parse(@NonNull String config) {
        String[] parts = config.trim().split(":", 3);
        if (parts.length < 3 || parts[0].isEmpty() || parts[1].isEmpty()) {
            throw new IllegalArgumentException("Malformed Garlador app config");
        }
        String scheme = Uri.parse(parts[2]).getScheme();
        // A URL without a scheme, such as a bare host, yields a null scheme and is rejected too.
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new IllegalArgumentException("Malformed Garlador events URL");
        }
        return new AppConfig(parts[0], parts[1], parts[2]);
    }

    @NonNull String getApiKey() {
        return apiKey;
    }

    @NonNull String getAppId() {
        return appId;
    }

    @NonNull String getEventsUrl() {
        return eventsUrl;
    }
}
