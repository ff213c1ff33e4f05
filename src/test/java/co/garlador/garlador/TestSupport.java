package co.garlador.garlador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import co.garlador.stub.StandInServer;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Shared test helpers: a fresh SDK for each test, the stand-in server, and waiting on the main
 * looper for background work.
 */
final class TestSupport {
    static final String APP_ID = "test-app";
    static final String KEY = "test-secret";

    private TestSupport() {
    }

    /** Clears the SDK's process-wide state, as a new process would have it. */
    static void reset() throws Exception {
        drain(ComponentFactory.getInstance());
        setStatic(Garlador.class, "instance", null);
        setStatic(Garlador.class, "pendingDeepLink", null);
        setStatic(Garlador.class, "identityReset", false);
        setStatic(ComponentFactory.class, "instance", null);
        ShareManager.clearShareInProgress();
        EventTracker.legacyListenerAttached = false;
        GifEncoder.colorTable = null;
        RecordingManager.setScreenCapture(new ViewScreenCapture(0));
        ClockOffset.setLocalTimeOffset(0);
        Garlador.setDebug(false);
    }

    /** Waits for the background work of an earlier SDK, so that it reaches none of the next. */
    private static void drain(ComponentFactory factory) throws Exception {
        for (int i = 0; factory != null && i < 3; i++) {
            final CountDownLatch done = new CountDownLatch(2);
            Field shareManager = ComponentFactory.class.getDeclaredField("shareManager");
            shareManager.setAccessible(true);
            if (shareManager.get(factory) != null) {
                ((ShareManager) shareManager.get(factory)).post(done::countDown);
            } else {
                done.countDown();
            }
            if (factory.getApiClient() != null) {
                factory.getApiClient().execute(done::countDown);
            } else {
                done.countDown();
            }
            done.await(10, TimeUnit.SECONDS);
        }
    }

    /** Starts the stand-in server and points the SDK's API base URL at it. */
    static StandInServer startServer() throws Exception {
        StandInServer server = new StandInServer(APP_ID, KEY);
        server.start();
        System.setProperty(ComponentFactory.API_URL_PROPERTY, server.url());
        return server;
    }

    /** A fresh SDK, started from the activity against the server. */
    static Garlador start(Activity activity, StandInServer server) throws Exception {
        reset();
        return Garlador.start(activity, server.config());
    }

    /** Runs the main looper until the condition holds; false after ten seconds. */
    static boolean await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * The first event of that name in the current session that the server received, or null.
     * Background work of an SDK built in an earlier test may still send events of its session.
     */
    static JSONObject event(StandInServer server, String name) throws Exception {
        String session = ComponentFactory.getInstance().getClientStorage().getSessionId();
        for (JSONObject e : server.events()) {
            if (e.getString("name").equals(name) && session.equals(e.optString("sessionId"))) {
                return e;
            }
        }
        return null;
    }

    /** Whether the server received events of all these names. */
    static boolean received(StandInServer server, String... names) throws Exception {
        for (String name : names) {
            if (event(server, name) == null) {
                return false;
            }
        }
        return true;
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
