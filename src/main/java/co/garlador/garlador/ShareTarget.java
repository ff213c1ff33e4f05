/*
 * Holds one activity that accepts ACTION_SEND, as built by TargetManager.refresh. Its package and
 * activity name identify it, and its label and icon resource id come from its ResolveInfo.
 * mediaType is the format it is sent. The package name alone decides its place in the user's
 * channel order.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;

/**
 * An installed app that takes ACTION_SEND, and the media type it gets.
 */
class ShareTarget {
    private final String packageName;
    private final String activityName;
    private final CharSequence label;
    private final int icon;
    private final MediaType mediaType;

    ShareTarget(@NonNull String packageName, @NonNull String activityName, @NonNull CharSequence label, int icon, @NonNull MediaType mediaType) {
        this.packageName = packageName;
        this.activityName = activityName;
        this.label = label;
        this.icon = icon;
        this.mediaType = mediaType;
    }

    @NonNull String getPackageName() {
        return packageName;
    }

    @NonNull String getActivityName() {
        return activityName;
    }

    @NonNull CharSequence getLabel() {
        return label;
    }

    int getIcon() {
        return icon;
    }

    @NonNull MediaType getMediaType() {
        return mediaType;
    }
}
