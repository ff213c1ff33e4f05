/*
 * An immutable record of this device opening a share sent by another user. It holds the share, a
 * first-session flag, the creation time and the sender's id. Only this package can create one.
 */
package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.Nullable;

/**
 * This device opened a share that another user sent.
 */
@Keep
public class ReceivedShareOpenedEvent {
    /**
     * May be null, as may the sender id; callers must check before using either.
     */
    private final Share share;
    private final boolean firstSession;
    private final long createdAt;
    private final String senderUserId;

    ReceivedShareOpenedEvent(@Nullable Share share, boolean firstSession, long createdAt, @Nullable String senderUserId) {
        this.share = share;
        this.firstSession = firstSession;
        this.createdAt = createdAt;
        this.senderUserId = senderUserId;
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
    public String getSenderUserId() {
        return senderUserId;
    }
}
