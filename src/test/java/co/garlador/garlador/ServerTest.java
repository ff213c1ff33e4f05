/*
 * Tests the client against a test server that checks request signatures. Signed events, the
 * assigned user id and debug data go through, while a client with a wrong key is refused. A failed
 * media upload is queued and later retried, and a skewed clock offset is fixed after one rejected
 * request. The legacy event listener and the wrapper header see a full share and link-open round
 * trip.
 */
package co.garlador.garlador;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;

import co.garlador.stub.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private StandInServer server;
    private Activity activity;
    private final List<Object> got = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Signed events, the user id, debug data; a wrong key is refused; media retry. */
    @Test
    public void signedEventsUserIdAndMediaRetry() throws Exception {
        TestSupport.start(activity, server).setOnUserIdReceivedListener(new Garlador.OnUserIdReceivedListener() {
            @Override
            public void onUserIdReceived(String id) {
                got.add(id);
            }
        });
        Garlador.submitDebugData("help");
        // Waits until the session and device-info events, the user id callback and the debug
        // report have all reached the server or listener.
        assertTrue(TestSupport.await(() -> TestSupport.event(server, "session") != null && TestSupport.event(server, "device-info") != null && !got.isEmpty() && !server.debugReports().isEmpty()));
        DeviceIdentity identity = new DeviceIdentity(activity);
        assertEquals(server.userId(identity.getId()), got.get(0));
        assertEquals(ComponentFactory.getInstance().getClientStorage().getSessionId(), TestSupport.event(server, "session").getString("sessionId"));
        assertEquals(0, server.refused());

        ApiClient bad = new ApiClient("wrong", TestSupport.APP_ID, identity, server.url(), "p", null, null, null);
        // Signed with the wrong key, the request is refused and postJson returns null.
        assertNull(bad.postJson("/debug", new JSONObject()));
        assertEquals(1, server.refused());
        // A failed upload hands a copy to ShareManager; its retry uploads and deletes it.
        ShareManager shareManager = ComponentFactory.getInstance().getShareManager();
        bad.addShareListener(shareManager);
        File gif = new File(activity.getCacheDir(), "m.gif");
        try (FileOutputStream out = new FileOutputStream(gif)) {
            out.write("GIF89a".getBytes());
        }
        // This upload fails with the wrong key; a copy named after the share id, m1.gif, goes to
        // the retry directory while the original stays.
        bad.uploadMedia(activity, MediaType.GIF, gif, new Share(null, null, new ReferralCode(null, "m1")));
        File retry = new File(AndroidUtils.getMediaRetryDir(activity), "m1.gif");
        assertTrue(TestSupport.await(() -> retry.exists()) && gif.exists());
        // After retrying, the copy is gone and the server holds its bytes under m1.gif.
        shareManager.retryMediaUploads();
        assertTrue(TestSupport.await(() -> !retry.exists()));
        assertEquals("GIF89a", new String(server.media().get("m1.gif")));
    }

    /** A stored offset far off: one Hawk 401, the offset set and kept, the retry succeeds. */
    @Test
    public void staleClockIsCorrectedOnceAndKept() throws Exception {
        SharedPreferences prefs = activity.getSharedPreferences(ComponentFactory.PREFERENCES, 0);
        // A stored offset of -86400000 ms, a full day, makes the first signed request stale.
        prefs.edit().putLong("garlador-local-time-offset", -86400000L).commit();
        for (int i = 0; i < 2; i++) {
            server.events().clear();
            TestSupport.start(activity, server);
            assertTrue(TestSupport.await(() -> TestSupport.event(server, "device-info") != null));
            // The stale count stays at 1 across both starts, so the second start, using the
            // corrected stored offset, gets no rejection.
            assertEquals(1, server.stale());
            assertTrue(Math.abs(ClockOffset.getLocalTimeOffset()) < 2000);
            // The default 1 keeps a missing key from matching; the stored and in-memory offsets
            // must agree.
            assertEquals(ClockOffset.getLocalTimeOffset(), prefs.getLong("garlador-local-time-offset", 1));
        }
    }

    /** Legacy listener, wrapper: a share uploaded, synced, its link opened, the sender told. */
    @Test
    public void linkOpeningReachesReceiverAndSender() throws Exception {
        TestSupport.reset();
        // The legacy listener gets events in lists, and each one is appended to got; the last two
        // arguments give the wrapper name and version.
        Garlador g = Garlador.start(activity, server.config(), new Garlador.OnEventsReceivedListener() {
            @Override
            public void onEventsReceived(List<Event> events) {
                got.addAll(events);
            }
        }, "wrap", "2.1");
        ComponentFactory.getInstance().getApiClient().uploadShare(new Share(null, null, new ReferralCode(null, "s1")));
        // getShares(null) returns the synced list directly; the callback form below reports the
        // same share.
        assertTrue(TestSupport.await(() -> !g.getShares(null).isEmpty()));
        g.getShares(new Garlador.ShareCallback() {
            @Override
            public void shares(List<Share> shares) {
                got.add(shares.get(0).getShareId());
            }
        });
        assertTrue(TestSupport.await(() -> got.contains("s1")));
        got.clear();
        Garlador.handleDeepLink(Uri.parse("https://mgcl.co/s1"));
        // One link brings the click and both openings.
        assertTrue(TestSupport.await(() -> got.size() == 3));
        Map<EventType, Event> byType = new HashMap<>();
        for (Object e : got) {
            byType.put(((Event) e).getType(), (Event) e);
        }
        String user = server.userId(new DeviceIdentity(activity).getId());
        Event sent = byType.get(EventType.SENT_SHARE_OPENED);
        assertEquals(user, sent.getData().get("receiverUserId"));
        assertEquals("s1", sent.getShare().getShareId());
        assertEquals(user, byType.get(EventType.RECEIVED_SHARE_OPENED).getData().get("senderUserId"));
        JSONObject click = TestSupport.event(server, "link-clicked");
        // Events from a legacy listener start are flagged legacy on the server, with the url in
        // data.values.
        assertTrue(click.getBoolean("legacy"));
        assertEquals("https://mgcl.co/s1", click.getJSONObject("data").getJSONObject("values").getString("url"));
        // The first accepted request already carries the wrapper name in its header.
        assertEquals("wrap", server.accepted().get(0).getHeader("X-Garlador-Wrapper"));
    }
}
