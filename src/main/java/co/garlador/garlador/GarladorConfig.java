package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A Config class that holds the options that are submitted when Garlador is started
 * with the {@link Garlador#start}-like methods.
 *
 */
public final class GarladorConfig {

    /**
     * Both wrapper fields are set only together, through wrapper().
     */
    private String wrapper;
    private String wrapperVersion;
    /**
     * Filled by both eventListener() and baseEventListener(). Whichever is called last wins.
     */
    private BaseEventListener baseEventListener;

    @Keep
    public GarladorConfig() {
    }

    /**
     * Attach data about a wrapper that wraps and provides an interface around Garlador,
     * e.g. platforms or game engines.
     * e.g. wrapper("rektts", "2.1")
     * @param name Identifying name of the SDK wrapper.
     * @param version Version of the wrapper SDK.
     * @return The builder object, for chaining
     */
    @Keep
    public GarladorConfig wrapper(@NonNull String name, @NonNull String version) {
        this.wrapper = name;
        this.wrapperVersion = version;
        return this;
    }

    /**
     * Attach an {@link EventListener} to the config.
     * @param listener An EventListener that contains the event callbacks.
     * @return The builder object, for chaining
     */
    @Keep
    public GarladorConfig eventListener(@NonNull EventListener listener) {
        // Overwrites any listener set through baseEventListener(), since both share one field.
        this.baseEventListener = listener;
        return this;
    }

    /**
     * Attach an {@link BaseEventListener} to the config.
     * @param baseEventListener An BaseEventListener that contains the event callback.
     * @return The builder object, for chaining
     */
    @Keep
    public GarladorConfig baseEventListener(@NonNull BaseEventListener baseEventListener) {
        this.baseEventListener = baseEventListener;
        return this;
    }

    @Nullable
    String getWrapper() {
        return wrapper;
    }

    @Nullable
    String getWrapperVersion() {
        return wrapperVersion;
    }

    @Nullable
    BaseEventListener getBaseEventListener() { return baseEventListener; }
}
