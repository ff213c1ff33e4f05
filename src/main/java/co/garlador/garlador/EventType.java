package co.garlador.garlador;

import android.support.annotation.Keep;

/**
 * The kinds of legacy {@link Event}.
 */
@Keep
public enum EventType {
    LINK_CLICKED,
    RECEIVED_SHARE_OPENED,
    SENT_SHARE_OPENED
}
