package co.garlador.garlador;

/**
 * Super-interface of the SDK's callbacks.
 */
public interface GarladorCallback {
    /**
     * The tag of the callback that the current thread is registering, for the debug log.
     */
    ThreadLocal<String> callbackTag = new ThreadLocal<>();
}
