package co.garlador.garlador;

/**
 * A game engine's render thread. SKELETON: to be written.
 */
final class JNI {
    private JNI() {
    }

    static void initRenderThread() {
    }

    static void notifyRenderComplete() {
    }
}
