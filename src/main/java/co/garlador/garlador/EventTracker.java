package co.garlador.garlador;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Sends tracked events to the events URL. SKELETON: to be written.
 */
class EventTracker {
    /** Set once a legacy OnEventsReceivedListener was passed to start(). */
    static boolean legacyListenerAttached = false;

    private final ClientStorage clientStorage;

    EventTracker(@NonNull String eventsUrl, @NonNull ClientStorage clientStorage, @NonNull SharedPreferences preferences, @Nullable BaseEventListener listener) {
        this.clientStorage = clientStorage;
    }

    void setApiClient(@NonNull ApiClient apiClient) {
    }

    @NonNull
    String getSessionId() {
        return clientStorage.getSessionId();
    }

    void track(@NonNull VersionReporter event) {
    }

    void track(@NonNull LinkClickedEvent event) {
    }

    void setOnUserIdReceivedListener(@Nullable Garlador.OnUserIdReceivedListener listener) {
    }
}
