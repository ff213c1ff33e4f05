package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Options of a share. Unset options take the default config's values.
 */
@Keep
public class ShareConfig {
    String message;
    String modalTitle;
    SharingStrategy strategy;
    Integer fallbackImage;
    String fallbackImageAsset;
    String recordingId;

    @Keep
    public ShareConfig() {
    }

    /** The text sent with the link. */
    public ShareConfig message(@NonNull String message) {
        this.message = message;
        return this;
    }

    /** The chooser's title. */
    public ShareConfig modalTitle(@NonNull String modalTitle) {
        this.modalTitle = modalTitle;
        return this;
    }

    public ShareConfig strategy(@NonNull SharingStrategy strategy) {
        this.strategy = strategy;
        return this;
    }

    /** A drawable or raw resource shared when there is no recording. */
    public ShareConfig fallbackImage(int resourceId) {
        this.fallbackImage = resourceId;
        return this;
    }

    /** An asset path shared when there is no recording and no fallback image. */
    public ShareConfig fallbackImageAsset(@NonNull String assetPath) {
        this.fallbackImageAsset = assetPath;
        return this;
    }

    /** The recording to share; the current or last one when unset. */
    public ShareConfig recordingId(@NonNull String recordingId) {
        this.recordingId = recordingId;
        return this;
    }

    /**
     * This config overlaid with the other's non-null values.
     */
    @NonNull
    ImmutableShareConfig merge(@Nullable ShareConfig other) {
        ShareConfig merged = new ShareConfig();
        for (ShareConfig c : new ShareConfig[]{this, other}) {
            if (c == null) {
                continue;
            }
            merged.message = c.message != null ? c.message : merged.message;
            merged.modalTitle = c.modalTitle != null ? c.modalTitle : merged.modalTitle;
            merged.strategy = c.strategy != null ? c.strategy : merged.strategy;
            merged.fallbackImage = c.fallbackImage != null ? c.fallbackImage : merged.fallbackImage;
            merged.fallbackImageAsset = c.fallbackImageAsset != null ? c.fallbackImageAsset : merged.fallbackImageAsset;
            merged.recordingId = c.recordingId != null ? c.recordingId : merged.recordingId;
        }
        return new ImmutableShareConfig(merged);
    }
}
