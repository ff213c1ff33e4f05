package co.garlador.garlador;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * Keeps the session while the app is used, and starts a new one after a long absence.
 */
class SessionManager {
    /** An absence longer than this starts a new session. */
    static final long SESSION_TIMEOUT_MS = 30 * 60 * 1000L;

    private final ClientStorage clientStorage;
    private final SharedPreferences preferences;

    SessionManager(@NonNull ClientStorage clientStorage, @NonNull SharedPreferences preferences) {
        this.clientStorage = clientStorage;
        this.preferences = preferences;
    }

    void refresh() {
        long now = Hawk.now();
        long lastActive = preferences.getLong("garlador-session-last-active", now);
        if (now - lastActive > SESSION_TIMEOUT_MS) {
            clientStorage.startSession();
        }
        markActive();
    }

    /** Now is the last active moment; called too as the app goes to the background. */
    void markActive() {
        preferences.edit().putLong("garlador-session-last-active", Hawk.now()).apply();
    }
}
