/*
 * Checks SDK start-up against a local server. Each test builds one activity and starts the SDK
 * through TestSupport, whose reset() clears static state the way a new process would. Events are
 * read through TestSupport.event, which keeps only events from the current session id, so leftover
 * work from an earlier SDK cannot satisfy a check. The tests cover the start() forms, persisted
 * identity, debug logging, and the return to the foreground.
 */
package co.garlador.garlador;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.SharedPreferences;

import co.garlador.stub.StandInServer;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private StandInServer server;
    /**
     * Kept so tests can move the activity through pause, stop, restart and start.
     */
    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** start() builds one instance and reports device, version, session and a first install once. */
    @Test
    public void startReportsInBackgroundAndInstallOnce() throws Exception {
        Garlador g = TestSupport.start(activity, server);
        // start() keeps a single instance: getInstance() and a second start() with the same config
        // both return it.
        assertSame(g, Garlador.getInstance());
        assertSame(g, Garlador.start(activity, server.config()));
        assertTrue(TestSupport.await(() -> TestSupport.received(server, "device-info", "app-version", "session", "install")));
        assertEquals("1.0", TestSupport.event(server, "app-version").getJSONObject("data").getJSONObject("values").get("version"));

        // A second start after reset() acts like a new process. It opens a new session but does
        // not send install again.
        server.events().clear();
        TestSupport.start(activity, server);
        assertTrue(TestSupport.await(() -> TestSupport.received(server, "session")));
        assertNull(TestSupport.event(server, "install"));
    }

    /** The other forms of start(); a malformed config gives null. */
    @Test
    public void otherFormsAndMalformedConfig() throws Exception {
        // Each form is tried on a fresh SDK, since start() otherwise hands back the existing
        // instance.
        TestSupport.reset();
        // A config string without the expected fields makes start() return null.
        assertNull(Garlador.start(activity, "no-config"));
        assertNotNull(Garlador.start(activity, server.config(), (Garlador.OnEventsReceivedListener) null));
        TestSupport.reset();
        assertNotNull(Garlador.start(activity, server.config(), new GarladorConfig().wrapper("engine", "3.2")));
        assertTrue(TestSupport.await(() -> {
            // The wrapper name and version go out as headers, and they are checked on the most
            // recent accepted request.
            RecordedRequest last = server.accepted().get(server.accepted().size() - 1);
            return "engine".equals(last.getHeader("X-Garlador-Wrapper")) && "3.2".equals(last.getHeader("X-Garlador-Wrapper-Version"));
        }));
    }

    /** The device id and its user id stay across constructions; resetIdentity() replaces them at the next. */
    @Test
    public void resetIdentityTakesEffectAtNextConstruction() throws Exception {
        Set<String> ids = new HashSet<>();
        // Two plain constructions, then one after resetIdentity(). The set of device ids grows
        // only on the third pass, from one to two.
        for (boolean reset : new boolean[]{false, false, true}) {
            TestSupport.reset();
            // Cleared so that request 0 is this construction's first request.
            server.accepted().clear();
            if (reset) {
                // Called before start(), so the reset applies to the construction that follows.
                Garlador.resetIdentity();
            }
            List<String> heard = new ArrayList<>();
            Garlador.start(activity, server.config()).setOnUserIdReceivedListener(heard::add);
            assertTrue(TestSupport.await(() -> !server.accepted().isEmpty()));
            // The device id comes from the first request the server accepted.
            String id = server.accepted().get(0).getHeader("X-Garlador-Device-Id");
            ids.add(id);
            assertEquals(reset ? 2 : 1, ids.size());
            // The listener hears only this identity's user id.
            assertTrue(TestSupport.await(() -> heard.contains(server.userId(id))));
            // Exactly one user id is heard per construction.
            assertEquals(1, heard.size());
        }
    }

    /** setDebug switches the SDK's lines in android.util.Log; submitDebugData sends recent ones. */
    @Test
    public void debugLogAndSubmittedData() throws Exception {
        Garlador g = TestSupport.start(activity, server);
        // Cleared so that only lines from the call below are checked.
        ShadowLog.clear();
        Garlador.setDebug(true);
        // With debug on, getNumberOfFrames logs its duration under the tag Garlador.
        g.getNumberOfFrames(null);
        assertTrue(ShadowLog.getLogsForTag("Garlador").stream().anyMatch(l -> l.msg.startsWith("getNumberOfFrames took")));
        Garlador.setDebug(false);
        ShadowLog.clear();
        g.getNumberOfFrames(null);
        assertTrue(ShadowLog.getLogsForTag("Garlador").isEmpty());

        // The report is sent with debug off, yet its lines still include the timing line logged
        // earlier.
        Garlador.submitDebugData("a description");
        assertTrue(TestSupport.await(() -> !server.debugReports().isEmpty()));
        JSONObject report = server.debugReports().get(0);
        assertEquals("a description", report.getString("description"));
        assertEquals(activity.getPackageName(), report.getString("packageName"));
        assertTrue(report.getJSONArray("lines").toString().contains("getNumberOfFrames took"));
    }

    /** Back in the foreground: an unacknowledged share is uploaded again and the session refreshed. */
    @Test
    public void returnToForegroundRetriesSharesAndRefreshesSession() throws Exception {
        TestSupport.start(activity, server);
        // Saved locally while the server holds no share p1.
        ComponentFactory.getInstance().getShareManager().saveShare(new Share(null, null, new ReferralCode(null, "p1")));
        SharedPreferences prefs = ComponentFactory.getInstance().getPreferences();
        // The session id before leaving the foreground, compared after each return.
        String session = ComponentFactory.getInstance().getClientStorage().getSessionId();
        // Long use, then a short absence: the session stays.
        prefs.edit().putLong("garlador-session-last-active", Hawk.now() - 2 * SessionManager.SESSION_TIMEOUT_MS).commit();
        controller.pause().stop().restart();
        assertEquals(session, ComponentFactory.getInstance().getClientStorage().getSessionId());
        controller.stop();
        // Written after stop(), so the start() below sees an absence one millisecond past
        // SESSION_TIMEOUT_MS.
        prefs.edit().putLong("garlador-session-last-active", Hawk.now() - SessionManager.SESSION_TIMEOUT_MS - 1).commit();
        controller.start();
        // Returning to the foreground uploads the saved share and starts a new session.
        assertTrue(TestSupport.await(() -> server.shares().containsKey("p1")));
        assertNotEquals(session, ComponentFactory.getInstance().getClientStorage().getSessionId());
    }
}
