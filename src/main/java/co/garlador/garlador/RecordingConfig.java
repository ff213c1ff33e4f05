package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Options of a recording.
 */
@Keep
public class RecordingConfig {
    private String id;

    @Keep
    public RecordingConfig() {
    }

    /** The recording's id; the default config's when unset. */
    public RecordingConfig id(@Nullable String id) {
        this.id = id;
        return this;
    }

    @Nullable
    public String getId() {
        return id;
    }
}
