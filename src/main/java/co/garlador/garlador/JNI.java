package co.garlador.garlador;

/**
 * A game engine's render thread, where an OpenGL capture reads the frame buffer.
 */
final class JNI {
    private static volatile Thread renderThread;

    private JNI() {
    }

    static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    /** A frame is done; only the render thread can read it. */
    static void notifyRenderComplete() {
        ComponentFactory factory = ComponentFactory.getInstance();
        if (Thread.currentThread() == renderThread && factory != null) {
            factory.getRecordingManager().onRenderComplete();
        }
    }
}
