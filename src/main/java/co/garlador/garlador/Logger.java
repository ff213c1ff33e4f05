package co.garlador.garlador;

import android.support.annotation.NonNull;

import java.util.Locale;

/**
 * The record of one operation on the current thread (start ... flush), handed to Diagnostics.
 * Lines recorded outside an operation go to Diagnostics at once.
 */
final class Logger {
    private static final ThreadLocal<StringBuilder> current = new ThreadLocal<>();

    private Logger() {
    }

    static void start(@NonNull String operation) {
        current.set(new StringBuilder(operation));
    }

    /** Records the time since startNanos. */
    static void record(long startNanos) {
        record("elapsed", startNanos);
    }

    static void record(@NonNull String key, long startNanos) {
        record(key, (Object) ((System.nanoTime() - startNanos) / 1000000L + " ms"));
    }

    static void record(@NonNull String key, Object value) {
        StringBuilder record = current.get();
        if (record == null) {
            Diagnostics.logDebug(key + "=" + value);
        } else {
            record.append(' ').append(key).append('=').append(value);
        }
    }

    static void metric(@NonNull String key, int value) {
        record(key, (Object) value);
    }

    static void debug(@NonNull String format, Object... args) {
        Diagnostics.logDebug(String.format(Locale.ENGLISH, format, args));
    }

    static void warn(@NonNull String message) {
        Diagnostics.logInfo(message);
    }

    static void warn(@NonNull Throwable e) {
        Diagnostics.logException(e);
    }

    static void warnFormatted(@NonNull String format, Object... args) {
        warn(String.format(Locale.ENGLISH, format, args));
    }

    /** Hands the operation's record to Diagnostics and ends it. */
    static void flush() {
        StringBuilder record = current.get();
        current.remove();
        if (record != null) {
            Diagnostics.logDebug(record.toString());
        }
    }
}
