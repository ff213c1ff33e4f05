package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Identifies a share in its link: the share id, and the server's short code where it gave one.
 */
@Keep
public class ReferralCode {
    private final String code;
    private final String id;

    public ReferralCode(@Nullable String code, @Nullable String id) {
        this.code = code;
        this.id = id;
    }

    @Nullable
    public String getCode() {
        return code;
    }

    @Nullable
    public String getId() {
        return id;
    }

    public boolean isValid() {
        return id != null && !id.isEmpty();
    }

    @NonNull
    @Override
    public String toString() {
        return code != null ? code : String.valueOf(id);
    }
}
