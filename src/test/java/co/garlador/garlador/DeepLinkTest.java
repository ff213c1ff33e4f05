/*
 * Drives the deep-link flow against a test server under Robolectric, with one listener appending
 * each LinkClicked, ReceivedShareOpened and SentShareOpened event to got in arrival order. One
 * test plays two devices by swapping the stored device id between starts. The other checks that
 * each link reaches the server's /opens endpoint once, whether it arrives before start, through an
 * opening activity or twice.
 */
package co.garlador.garlador;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import co.garlador.stub.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    private static final Uri LINK = Uri.parse("https://mgcl.co/s1");
    private StandInServer server;
    private Activity activity;
    /**
     * Events in arrival order, so index 0 is the first one heard.
     */
    private final List<Object> got = new ArrayList<>();
    private final EventListener listener = new EventListener() {
        @Override
        public void linkClicked(LinkClickedEvent event) {
            got.add(event);
        }

        @Override
        public void receivedShareOpened(ReceivedShareOpenedEvent event) {
            got.add(event);
        }

        @Override
        public void sentShareOpened(SentShareOpenedEvent event) {
            got.add(event);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** A's share opened on B: B hears of the click and the opening, A of B's opening. */
    @Test
    public void linkOpenedOnAnotherDevice() throws Exception {
        TestSupport.reset();
        start();
        ComponentFactory.getInstance().getApiClient().uploadShare(new Share(null, null, new ReferralCode(null, "s1")));
        assertTrue(TestSupport.await(() -> server.shares().containsKey("s1")
            && TestSupport.received(server, "device-info", "app-version", "session", "install")));
        // Device A's id is saved so it can be restored later and mapped to its server user id.
        String deviceA = new DeviceIdentity(activity).getId();

        TestSupport.reset();
        // Clearing the identity makes the next start act as a new device B.
        Garlador.resetIdentity();
        Garlador b = Garlador.start(activity, server.config(), new GarladorConfig().eventListener(listener));
        String deviceB = new DeviceIdentity(activity).getId();
        assertTrue(Garlador.handleDeepLink(LINK));
        // Two events: the click is reported before the share opening.
        assertTrue(TestSupport.await(() -> got.size() == 2));
        LinkClickedEvent click = (LinkClickedEvent) got.get(0);
        assertEquals(LINK, click.getUrl());
        assertEquals("s1", click.getReferralCode().getId());
        ReceivedShareOpenedEvent received = (ReceivedShareOpenedEvent) got.get(1);
        assertEquals("s1", received.getShare().getShareId());
        assertEquals(server.userId(deviceA), received.getSenderUserId());
        assertTrue(received.getCreatedAt() > 0);
        // A share made in this session carries the share that opened it.
        b.share(activity);
        assertTrue(TestSupport.await(() -> TestSupport.event(server, "share") != null));
        assertEquals("s1", TestSupport.event(server, "share").getJSONObject("data").getString("shareId"));

        got.clear();
        TestSupport.reset();
        // commit writes synchronously, so device A's id is in place before start reads it; A then
        // learns that B opened its share.
        ComponentFactory.getInstance(activity).getPreferences().edit().putString("garlador-device-id", deviceA).commit();
        start();
        assertTrue(TestSupport.await(() -> got.size() == 1));
        SentShareOpenedEvent sent = (SentShareOpenedEvent) got.get(0);
        assertEquals("s1", sent.getShare().getShareId());
        assertEquals(server.userId(deviceB), sent.getReceiverUserId());
    }

    /** Other links are ignored; one before start() waits for it; each link is handled once, however it comes. */
    @Test
    public void linksBeforeStartOtherLinksAndOpeningActivities() throws Exception {
        TestSupport.reset();
        // Returns false because Garlador is not started, yet the link is kept: after start one
        // event and one /opens request appear.
        assertFalse(Garlador.handleDeepLink(LINK));
        start();
        assertTrue(TestSupport.await(() -> got.size() == 1 && opens() == 1));
        assertFalse(Garlador.handleDeepLink(Uri.parse("https://example.com/s1")));

        // The host's handleDeepLink in an activity opened with a link counts that link once.
        Uri other = Uri.parse("https://mgcl.co/s2");
        Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, other)).setup();
        // The same link reported again by the host, after the activity already carried it, still
        // counts once.
        assertTrue(Garlador.handleDeepLink(other));
        Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, LINK)).setup();
        // s2 brings opens to two; reopening s1 must not add a third.
        assertTrue(TestSupport.await(() -> opens() == 2));
        // Gives a late duplicate request time to arrive before the final counts.
        Thread.sleep(300);
        TestSupport.await(() -> true);
        assertEquals(2, opens());
        assertEquals(2, got.size());
    }

    private void start() throws Exception {
        // Each start registers the same listener, so events from every device role land in got.
        Garlador.start(activity, server.config(), new GarladorConfig().eventListener(listener));
    }

    private int opens() {
        int n = 0;
        // Counts recorded requests whose path ends in /opens, one per handled link.
        for (okhttp3.mockwebserver.RecordedRequest r : server.accepted()) {
            n += r.getPath().endsWith("/opens") ? 1 : 0;
        }
        return n;
    }
}
