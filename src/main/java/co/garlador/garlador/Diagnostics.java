/*
 * Collects the SDK's log in a bounded in-memory buffer that every logging call appends to. Each
 * line is mirrored to android.util.Log only while setEnabled(true) holds. sendDebugData ships a
 * copy of the buffer through the ApiClient given to setApiClient. Timing is kept per thread as a
 * stack, so beginTiming and endTiming calls can nest and pair up last-in first-out. The buffer is
 * shared by all threads and guarded by its own monitor.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

/**
 * The SDK's debug log. Keeps the recent lines for submitDebugData, and writes them to
 * android.util.Log while debugging is enabled.
 */
final class Diagnostics {
    private static final String TAG = "Garlador";
    /**
     * Once this many lines are held the oldest is dropped first, so the buffer never grows past
     * 200.
     */
    private static final int MAX_LINES = 200;

    private static final Deque<String> lines = new ArrayDeque<>();
    /**
     * Each thread's own stack of {name, start nanos} pairs, so threads never see each other's
     * timings.
     */
    private static final ThreadLocal<Deque<Object[]>> timings = new ThreadLocal<>();
    private static volatile boolean enabled;
    private static volatile String packageName;
    private static volatile ApiClient apiClient;

    private Diagnostics() {
    }

    static void setPackageName(@Nullable String name) {
        packageName = name;
    }

    /** Starts a new log. */
    static void initialize() {
        synchronized (lines) {
            lines.clear();
        }
    }

    static void setApiClient(@Nullable ApiClient client) {
        apiClient = client;
    }

    static void setEnabled(boolean debug) {
        enabled = debug;
    }

    static void logTiming(@NonNull String name, long startNanos) {
        // Nanoseconds divided by 1e6 give milliseconds: a start 1,500,000 ns ago logs "name took
        // 1.50 ms". Locale.ENGLISH keeps the decimal separator a dot.
        logDebug(String.format(Locale.ENGLISH, "%s took %.2f ms", name, (System.nanoTime() - startNanos) / 1e6));
    }

    /** Times the current thread's operation until endTiming(). */
    static void beginTiming(@NonNull String name) {
        Deque<Object[]> stack = timings.get();
        if (stack == null) {
            stack = new ArrayDeque<>();
            timings.set(stack);
        }
        stack.push(new Object[]{name, System.nanoTime()});
    }

    static void endTiming() {
        Deque<Object[]> stack = timings.get();
        // An endTiming without a matching beginTiming on this thread does nothing.
        if (stack != null && !stack.isEmpty()) {
            Object[] timing = stack.pop();
            logTiming((String) timing[0], (Long) timing[1]);
        }
    }

    static void logInfo(@NonNull String message) {
        add(Log.INFO, message, null);
    }

    static void logDebug(@NonNull String message) {
        add(Log.DEBUG, message, null);
    }

    static void logException(@NonNull Throwable e) {
        // Only e.toString() enters the buffer; the stack trace goes to android.util.Log alone.
        add(Log.WARN, e.toString(), e);
    }

    /**
     * Sends the description, the package name and the recent lines to the server.
     */
    static void sendDebugData(@Nullable String description) {
        ApiClient client = apiClient;
        if (client == null) {
            Log.w(TAG, "submitDebugData before start(): nothing sent");
            return;
        }
        List<String> recent;
        // The lines are copied under the lock so the send runs without holding it while other
        // threads keep logging.
        synchronized (lines) {
            recent = new ArrayList<>(lines);
        }
        client.sendDebugData(description, packageName, recent);
    }

    private static void add(int priority, @NonNull String message, @Nullable Throwable e) {
        synchronized (lines) {
            // Lines are kept whether or not logging is enabled, so submitted data also covers the
            // time debugging was off.
            if (lines.size() >= MAX_LINES) {
                lines.removeFirst();
            }
            lines.addLast(message);
        }
        if (enabled) {
            Log.println(priority, TAG, e != null ? message + "\n" + Log.getStackTraceString(e) : message);
        }
    }
}
