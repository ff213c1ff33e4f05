/*
 * Copies a ShareConfig's values at construction and replaces missing ones with defaults, so later
 * changes to the ShareConfig don't reach a share in progress. toShare mints a fresh Share on each
 * call.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.UUID;

/**
 * The options of one share, fixed when it starts, with defaults for unset ones.
 */
final class ImmutableShareConfig {
    private final String message;
    private final String modalTitle;
    private final SharingStrategy strategy;
    private final int fallbackImage;
    private final String fallbackImageAsset;
    private final String recordingId;

    ImmutableShareConfig(@NonNull ShareConfig config) {
        // Defaults are an empty message, the title "Share", the LINK strategy and fallback image
        // 0. The asset name and recording id stay null when unset.
        message = config.message != null ? config.message : "";
        modalTitle = config.modalTitle != null ? config.modalTitle : "Share";
        strategy = config.strategy != null ? config.strategy : SharingStrategy.LINK;
        fallbackImage = config.fallbackImage != null ? config.fallbackImage : 0;
        fallbackImageAsset = config.fallbackImageAsset;
        recordingId = config.recordingId;
    }

    @NonNull String getMessage() {
        return message;
    }

    @NonNull String getModalTitle() {
        return modalTitle;
    }

    @NonNull SharingStrategy getStrategy() {
        return strategy;
    }

    int getFallbackImage() {
        return fallbackImage;
    }

    @Nullable String getFallbackImageAsset() {
        return fallbackImageAsset;
    }

    @Nullable String getRecordingId() {
        return recordingId;
    }

    /**
     * A new share with a new id, made in the given session.
     */
    @NonNull Share toShare(@Nullable String sessionId) {
        // The referral code is a random UUID without dashes, 32 hex characters, so each call gives
        // a different code.
        return new Share(null, sessionId, new ReferralCode(null, UUID.randomUUID().toString().replace("-", "")));
    }
}
