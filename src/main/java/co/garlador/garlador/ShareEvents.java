package co.garlador.garlador;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The events tracked for shares.
 */
final class ShareEvents {
    private ShareEvents() {
    }

    /**
     * A share was made; shareId is the share whose link opened the session, if any.
     */
    @NonNull
    static TrackedEvent create(@Nullable String sessionId, @Nullable String shareId) {
        TrackedEvent event = new TrackedEvent("share", sessionId);
        event.data.shareId = shareId;
        return event;
    }
}
