package co.garlador.garlador;

import android.support.annotation.NonNull;

/**
 * Gives the id of the current session.
 */
interface SessionIdProvider {
    @NonNull String getSessionId();
}
