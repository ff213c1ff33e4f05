/*
 * An immutable record of an opened link: its URI, and the referral code that came with it, which
 * may be null. Only this package can create one; apps read it through the getters.
 */
package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A Garlador link was opened on this device.
 */
@Keep
public class LinkClickedEvent {
    private final Uri url;
    private final ReferralCode referralCode;

    LinkClickedEvent(@NonNull Uri url, @Nullable ReferralCode referralCode) {
        this.url = url;
        this.referralCode = referralCode;
    }

    @NonNull
    public Uri getUrl() {
        return url;
    }

    @Nullable
    public ReferralCode getReferralCode() {
        return referralCode;
    }
}
