package co.garlador.garlador;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A tracked event: its name, the session it happened in and its data.
 */
class TrackedEvent {
    final String name;
    final String sessionId;
    final Data data = new Data();

    TrackedEvent(@NonNull String name, @Nullable String sessionId) {
        this.name = name;
        this.sessionId = sessionId;
    }

    /**
     * Tracks the host app's version.
     */
    static void report(@NonNull String appVersion) {
        ComponentFactory factory = ComponentFactory.getInstance();
        TrackedEvent event = new TrackedEvent("app-version", factory.getClientStorage().getSessionId());
        event.data.values.put("version", appVersion);
        factory.getEventTracker().track(event);
    }

    static class Data {
        /** The app the chooser's user picked. */
        String channel;
        /** The share whose link opened the session. */
        String shareId;
        final Map<String, Object> values = new LinkedHashMap<>();
    }
}
