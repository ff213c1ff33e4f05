/*
 * The three share-outcome callbacks carry no data, while the link and share-opening callbacks each
 * receive an event object.
 */
package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

/**
 * Receives the SDK's events, on the main thread.
 */
@Keep
public interface BaseEventListener {
    void linkClicked(@NonNull LinkClickedEvent event);

    void receivedShareOpened(@NonNull ReceivedShareOpenedEvent event);

    void sentShareOpened(@NonNull SentShareOpenedEvent event);

    void shareCompleted();

    void sharePossiblyCompleted();

    void shareDismissed();
}
