/*
 * An immutable record of another user opening a share this device sent. It holds the share, a
 * first-session flag, the creation time and the receiver's id. Only this package can create one.
 */
package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.Nullable;

/**
 * Another user opened a share that this device sent.
 */
@Keep
public class SentShareOpenedEvent {
    /**
     * May be null, as may the receiver id; callers must check before using either.
     */
    private final Share share;
    private final boolean firstSession;
    private final long createdAt;
    private final String receiverUserId;

    SentShareOpenedEvent(@Nullable Share share, boolean firstSession, long createdAt, @Nullable String receiverUserId) {
        this.share = share;
        this.firstSession = firstSession;
        this.createdAt = createdAt;
        this.receiverUserId = receiverUserId;
    }

    @Nullable
    public Share getShare() {
        return share;
    }

    public boolean isFirstSession() {
        return firstSession;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    @Nullable
    public String getReceiverUserId() {
        return receiverUserId;
    }
}
