package co.garlador.garlador;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.UUID;

/**
 * The persisted client state: the current session, and the share whose link opened it.
 */
class ClientStorage implements SessionIdProvider {
    private final SharedPreferences preferences;

    ClientStorage(@NonNull SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @NonNull
    @Override
    public synchronized String getSessionId() {
        String id = preferences.getString("garlador-session-id", null);
        return id != null ? id : startSession();
    }

    @NonNull
    Session getCurrentSession() {
        getSessionId();
        return new Session(preferences.getString("garlador-session-share-id", null));
    }

    /**
     * Starts a new session, opened by no share, and returns its id.
     */
    @NonNull
    synchronized String startSession() {
        String id = UUID.randomUUID().toString();
        preferences.edit()
            .putString("garlador-session-id", id)
            .remove("garlador-session-share-id")
            .putInt("garlador-session-count", getSessionCount() + 1)
            .apply();
        return id;
    }

    /**
     * Marks the current session as opened from the given share.
     */
    void setSessionShareId(@Nullable String shareId) {
        getSessionId();
        preferences.edit().putString("garlador-session-share-id", shareId).apply();
    }

    boolean isFirstSession() {
        getSessionId();
        return getSessionCount() <= 1;
    }

    private int getSessionCount() {
        return preferences.getInt("garlador-session-count", 0);
    }

    static class Session {
        private final String shareId;

        Session(@Nullable String shareId) {
            this.shareId = shareId;
        }

        /** The share whose link opened the session, or null. */
        @Nullable String getShareId() {
            return shareId;
        }
    }
}
