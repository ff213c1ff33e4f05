package co.garlador.garlador;

/**
 * The offset, in milliseconds, that {@link Hawk#now()} adds to the local clock.
 */
final class ClockOffset {
    private static volatile long localTimeOffset;

    private ClockOffset() {
    }

    static void setLocalTimeOffset(long offset) {
        localTimeOffset = offset;
    }

    static long getLocalTimeOffset() {
        return localTimeOffset;
    }
}
