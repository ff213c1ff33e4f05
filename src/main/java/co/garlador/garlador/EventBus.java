/*
 * Forwards share outcomes and received share openings to one replaceable BaseEventListener by
 * posting each call onto the main looper. Every public method wraps its callback in a Delivery and
 * passes it to deliver, which picks the listener current at call time. When no listener is set,
 * the event is dropped rather than queued.
 */
package co.garlador.garlador;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Hands the share dialog's outcome and received share openings to the listener, on the main
 * thread.
 */
class EventBus {
    /**
     * volatile so that a listener set on one thread is seen by deliver on another.
     */
    private volatile BaseEventListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    void setBaseEventListener(@Nullable BaseEventListener listener) {
        this.listener = listener;
    }

    void shareCompleted() {
        deliver(new Delivery() {
            @Override
            public void to(@NonNull BaseEventListener l) {
                l.shareCompleted();
            }
        });
    }

    void sharePossiblyCompleted() {
        deliver(new Delivery() {
            @Override
            public void to(@NonNull BaseEventListener l) {
                l.sharePossiblyCompleted();
            }
        });
    }

    void shareDismissed() {
        deliver(new Delivery() {
            @Override
            public void to(@NonNull BaseEventListener l) {
                l.shareDismissed();
            }
        });
    }

    void receivedShareOpened(@NonNull final ReceivedShareOpenedEvent event) {
        deliver(new Delivery() {
            @Override
            public void to(@NonNull BaseEventListener l) {
                l.receivedShareOpened(event);
            }
        });
    }

    private void deliver(@NonNull final Delivery delivery) {
        // Read once so the posted runnable calls the listener present now, even if it is replaced
        // or cleared before the main thread runs it.
        final BaseEventListener l = listener;
        if (l != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delivery.to(l);
                }
            });
        }
    }

    private interface Delivery {
        void to(@NonNull BaseEventListener l);
    }
}
