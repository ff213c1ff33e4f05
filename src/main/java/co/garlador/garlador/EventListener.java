/*
 * Gives every BaseEventListener callback an empty body, so an app subclass overrides only the
 * events it cares about and the rest are silently dropped.
 */
package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

/**
 * A {@link BaseEventListener} that ignores every event it does not override.
 */
@Keep
public abstract class EventListener implements BaseEventListener {
    @Override
    public void linkClicked(@NonNull LinkClickedEvent event) {
    }

    /**
     * Reached on the main thread through EventBus.receivedShareOpened when overridden.
     */
    @Override
    public void receivedShareOpened(@NonNull ReceivedShareOpenedEvent event) {
    }

    @Override
    public void sentShareOpened(@NonNull SentShareOpenedEvent event) {
    }

    @Override
    public void shareCompleted() {
    }

    @Override
    public void sharePossiblyCompleted() {
    }

    @Override
    public void shareDismissed() {
    }
}
