package co.garlador.garlador;

import android.support.annotation.Keep;

/**
 * Whether the apps that get a link by default get the media file too.
 */
@Keep
public enum SharingStrategy {
    LINK,
    MEDIA
}
