package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A share: its link, the session it was made in, and whether the server has it.
 */
@Keep
public class Share implements Comparable<Share> {
    private String url;
    private String sessionId;
    private final ReferralCode referralCode;
    private boolean available;
    private boolean media = true;
    private long createdAt = Hawk.now();

    public Share(@Nullable String url, @Nullable String sessionId, @NonNull ReferralCode referralCode) {
        this.url = url;
        this.sessionId = sessionId;
        this.referralCode = referralCode;
    }

    @NonNull
    public String getShareId() {
        return String.valueOf(referralCode.getId());
    }

    /**
     * The share's link, or "/" while it has none.
     */
    @NonNull
    public Uri getUrl() {
        return Uri.parse(url != null ? url : "/");
    }

    @NonNull
    public ReferralCode getReferralCode() {
        return referralCode;
    }

    @Nullable
    public String getSessionId() {
        return sessionId;
    }

    void setSessionId(@Nullable String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isAvailable() {
        return available;
    }

    void setAvailable(boolean available) {
        this.available = available;
    }

    boolean hasMedia() {
        return media;
    }

    void clearMedia() {
        media = false;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Sets the share's link on the given domain and returns it with the source added.
     */
    @NonNull
    Uri buildUri(@NonNull String domain, @Nullable String source) {
        url = "https://" + domain + "/" + getShareId();
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (source != null) {
            builder.appendQueryParameter("s", source);
        }
        return builder.build();
    }

    /**
     * Newest first, then by share id.
     */
    @Override
    public int compareTo(@NonNull Share other) {
        int byTime = Long.compare(other.createdAt, createdAt);
        return byTime != 0 ? byTime : getShareId().compareTo(other.getShareId());
    }
}
