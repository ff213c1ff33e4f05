/*
 * Holds one legacy event: its type, whether it came in the app's first session, and the link it
 * refers to. Package code fills in extra data, an optional share and a creation time after
 * construction. fromUri builds the link part from an opened uri.
 */
package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * A legacy event, handed to {@link Garlador.OnEventsReceivedListener}.
 */
@Keep
public class Event {
    private final EventType type;
    private final boolean firstSession;
    private final EventLinkData linkData;
    /**
     * getData hands out this live map, so callers add to and read the event's own entries.
     */
    private final Map<String, Object> data = new HashMap<>();
    private Share share;
    /**
     * Zero until setCreatedAt is called; share likewise stays null until setShare.
     */
    private long createdAt;

    public Event(@NonNull EventType type, boolean firstSession, @NonNull EventLinkData linkData) {
        this.type = type;
        this.firstSession = firstSession;
        this.linkData = linkData;
    }

    /**
     * The link's url and the referral code in its path.
     */
    @NonNull
    static EventLinkData fromUri(@NonNull Uri uri, @NonNull ClientStorage clientStorage) {
        return new EventLinkData(uri.toString(), new ReferralCode(null, uri.getLastPathSegment()));
    }

    @NonNull
    public EventType getType() {
        return type;
    }

    public boolean isFirstSession() {
        return firstSession;
    }

    @NonNull
    public EventLinkData getLinkData() {
        return linkData;
    }

    @NonNull
    public Map<String, Object> getData() {
        return data;
    }

    @Nullable
    public Share getShare() {
        return share;
    }

    void setShare(@Nullable Share share) {
        this.share = share;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    @Keep
    public static class EventLinkData {
        public final String url;
        public final ReferralCode referralCode;

        public EventLinkData(@NonNull String url, @Nullable ReferralCode referralCode) {
            this.url = url;
            this.referralCode = referralCode;
        }
    }
}
