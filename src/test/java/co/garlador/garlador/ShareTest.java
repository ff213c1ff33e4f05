/*
 * Drives the SDK's sharing through Robolectric against a local server. Each test calls share,
 * reads the ShareActivity intent the SDK starts, and unpacks the chooser intent inside it into
 * per-package targets. The fields carry state between the helpers: chooser() sets started, id()
 * reads the share id from it, and targets() checks each target's text against message. cool()
 * advances the main looper between shares, and dialog() plays the user's pick back through the
 * chooser's result sender and the ShareActivity result.
 */
package co.garlador.garlador;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;

import co.garlador.stub.StandInServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;

/** Sharing and the share list, with four apps that take ACTION_SEND. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private static final String WA = "com.whatsapp", ORCA = "com.facebook.orca", SKYPE = "com.skype.raider", VIDEO = "org.video";
    private static final String[] APPS = {WA, ORCA, SKYPE, VIDEO};
    private StandInServer server;
    private Activity activity;
    private Garlador sdk;
    /**
     * The last ShareActivity intent that chooser() saw. id() and dialog() read it, so they only
     * work once a share has been started.
     */
    private Intent started;
    /**
     * What every target's EXTRA_TEXT must start with, before the newline and link. Tests set it
     * before each share whose message they check.
     */
    private String message = "";
    /**
     * Listener method names or getShares callback results, kept for later assertions.
     */
    private final List<Object> got = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String app : APPS) {
            ComponentName c = new ComponentName(app, "Send");
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, app.equals(VIDEO) ? "video/mp4" : "image/*");
            if (!app.equals(VIDEO)) {
                filter.addDataType("text/plain");
            }
            // Each app gets an activity named Send, the same name dialog() passes as the chosen
            // component.
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(c);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(c, filter);
        }
        // The SDK is started only after the apps are registered. TestSupport.start resets the
        // SDK's static state first.
        sdk = TestSupport.start(activity, server);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void shareOffersTheLinkAndTheGifAndRetriesItsUpload() throws Exception {
        View view = activity.getWindow().getDecorView();
        sdk.startRecording(view);
        sdk.captureFrame(view, null, true);
        sdk.captureFrame(view, null, true);
        sdk.stopRecording();
        // With no strategy, ORCA and SKYPE get plain text even though their filters take images,
        // while WA gets the GIF.
        Map<String, Intent> t = targets(share(null));
        assertEquals("text/plain", t.get(SKYPE).getType());
        assertEquals("text/plain", t.get(ORCA).getType());
        assertNull(t.get(VIDEO)); // Robolectric makes no MP4: a video-only app is no target
        assertEquals("image/gif", t.get(WA).getType());
        await(() -> server.media().containsKey(id() + ".gif") && TestSupport.received(server, "share"));
        assertTrue(server.shares().containsKey(id()));
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        // The GIF is decoded from the content URI in WA's EXTRA_STREAM, and its frame count must
        // equal the one the SDK reports.
        reader.setInput(ImageIO.createImageInputStream(activity.getContentResolver().openInputStream(t.get(WA).getParcelableExtra(Intent.EXTRA_STREAM))));
        assertEquals(sdk.getNumberOfFrames(null), reader.getNumImages(true));

        // MEDIA: the default-excluded apps get the GIF too. Failed uploads are retried.
        int port = Uri.parse(server.url()).getPort();
        // The port is kept so that the restarted server answers at the URL the SDK already holds.
        // While the server is down, the next share's GIF upload fails.
        server.shutdown();
        // Lets the share cooldown pass, because the share above was never ended and a share within
        // the cooldown is dropped.
        cool();
        t = targets(share(new ShareConfig().strategy(SharingStrategy.MEDIA)));
        assertEquals("image/gif", t.get(ORCA).getType());
        assertEquals("text/plain", t.get(SKYPE).getType());
        // After the failed upload, the GIF waits in the media retry directory under the share id.
        File file = new File(AndroidUtils.getMediaRetryDir(activity), id() + ".gif");
        await(file::exists);
        assertEquals(1, sdk.getShares(null).size());
        server = new StandInServer(TestSupport.APP_ID, TestSupport.KEY);
        server.start(port);
        // Pausing and stopping one activity, then setting up another, takes the app out of the
        // foreground and back, which starts the retry.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        Robolectric.buildActivity(Activity.class).setup();
        // The retry removes the file, and the server then holds it under the same name.
        await(() -> !file.exists());
        assertTrue(server.media().containsKey(file.getName()));
    }

    @Test
    public void targetedSharesConfigsAndFallbackImage() throws Exception {
        // packages() reads the next chooser and then cools down, so each targeted share below
        // starts clear of the cooldown.
        sdk.shareToMessenger(activity);
        assertEquals(Arrays.asList(ORCA), packages());
        sdk.shareToMessages(activity, null);
        // Three of the four packages are offered.
        assertEquals(APPS.length - 1, packages().size());
        // Sets defaults for later shares: a message, a chooser title, and an image to use when
        // nothing was recorded.
        sdk.setDefaultShareConfig(new ShareConfig().message("Hi").modalTitle("Pick").fallbackImage(android.R.drawable.ic_menu_share));
        message = "Once";
        // The per-call message replaces the default one, so targets() expects Once. The title
        // still comes from the default.
        Intent chooser = share(new ShareConfig().message(message));
        assertEquals("Pick", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        // Nothing is recorded in this test, so WA is offered the fallback image as PNG.
        assertEquals("image/png", targets(chooser).get(WA).getType());
        await(() -> server.shares().containsKey(id()));
        assertEquals(ComponentFactory.getInstance().getClientStorage().getSessionId(), server.shares().get(id()).getString("sessionId"));
        cool();
        // share(null) falls back to the default message, Hi.
        message = "Hi";
        targets(share(null));
        cool();
        message = "";
        sdk.setDefaultShareConfig(null);
        // With no defaults, no message and no fallback image, WA gets plain text.
        assertEquals("text/plain", targets(share(null)).get(WA).getType());
    }

    @Test
    public void dialogReportsItsOutcomeAndThePickedAppComesFirst() throws Exception {
        // The proxy implements the listener and adds each callback's method name to got, in call
        // order.
        sdk.setShareListener((Garlador.ShareListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{Garlador.ShareListener.class}, (proxy, method, args) -> got.add(method.getName())));
        share(null);
        // Picking SKYPE with RESULT_OK completes the share, and a tracked event names SKYPE as the
        // channel.
        dialog(SKYPE, Activity.RESULT_OK);
        await(() -> server.events().toString().contains("\"channel\":\"" + SKYPE));
        share(null);
        // Picking no component gives the dismiss callback.
        dialog(null, Activity.RESULT_OK);
        sdk.share(activity);
        // The app picked before, SKYPE, is listed first.
        assertEquals(SKYPE, packages().get(0));
        // A pick followed by RESULT_CANCELED gives the possibly-complete callback.
        dialog(SKYPE, Activity.RESULT_CANCELED);
        assertEquals(Arrays.asList("didCompleteShare", "didDismissShare", "didPossiblyCompleteShare"), got);

        // An unended share drops another within the cooldown.
        share(null);
        // The share just above is unended and still within the cooldown, so this call starts
        // nothing.
        sdk.share(activity);
        cool();
        sdk.setShareListener(null);
        share(null);
        // After the cooldown a share starts again. No second chooser is queued, which shows the
        // dropped share never started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With the listener removed, completing this share adds nothing to got.
        dialog(WA, Activity.RESULT_OK);
        assertEquals(3, got.size());
    }

    @Test
    public void getSharesGivesStoredAndServerCopies() throws Exception {
        share(null);
        // The first share's id is read before started moves on to the second share.
        String first = id();
        cool();
        share(null);
        // The callback records whether it ran on the main looper and saw both shares. The returned
        // list must also reach two.
        await(() -> sdk.getShares(shares -> got.add(Looper.myLooper() == Looper.getMainLooper() && shares.size() == 2)).size() == 2);
        await(() -> got.contains(true));
        // A filter that throws gives an empty list instead of propagating the exception.
        assertTrue(sdk.getShares(null, share -> { throw new IllegalStateException(); }).isEmpty());
        Garlador.ShareFilter isFirst = share -> share.getShareId().equals(first);
        // Deletes only the shares the filter accepts, so the second share remains.
        sdk.deleteShares(isFirst);
        assertTrue(sdk.getShares(null, isFirst).isEmpty());
        assertEquals(1, sdk.getShares(null).size());
    }

    private static void cool() {
        // Moves the main looper's clock forward three seconds and runs whatever falls due. That is
        // enough for these tests' shares to clear the cooldown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private Intent share(ShareConfig config) throws Exception {
        sdk.share(activity, config);
        return chooser();
    }

    private Intent chooser() throws Exception {
        // Polls until the SDK starts an activity and stores it in started. The share intent inside
        // it is the chooser.
        await(() -> (started = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ShareActivity.class.getName(), started.getComponent().getClassName());
        return started.getParcelableExtra("EXTRA_SHARE_INTENT");
    }

    /** The chooser's intents by package; each carries the message and the link. */
    private Map<String, Intent> targets(Intent chooser) {
        // The initial intents plus the main EXTRA_INTENT make up all the offered targets.
        List<Parcelable> all = new ArrayList<>(Arrays.asList(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)));
        all.add(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        Map<String, Intent> map = new LinkedHashMap<>();
        for (Parcelable p : all) {
            Intent i = (Intent) p;
            assertTrue(i.getStringExtra(Intent.EXTRA_TEXT).startsWith(message + "\nhttps://mgcl.co/" + id()));
            // put returns non-null only when a package repeats, so this rejects duplicate targets.
            assertNull(map.put(i.getComponent().getPackageName(), i));
        }
        return map;
    }

    private List<String> packages() throws Exception {
        // The LinkedHashMap keeps the chooser's order. cool() runs afterwards so the next share is
        // not dropped.
        List<String> packages = new ArrayList<>(targets(chooser()).keySet());
        cool();
        return packages;
    }

    /** The user picks the app (or none) in the chooser; it returns the result. */
    private void dialog(String pick, int result) throws Exception {
        // The dialog activity is built from the intent chooser() kept, so a share must have been
        // read first.
        ShareActivity dialog = Robolectric.buildActivity(ShareActivity.class, started).create().get();
        RoboIntentSender chosen = started.<Intent>getParcelableExtra("EXTRA_SHARE_INTENT").getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        // The result sender is tied to this share's id.
        assertEquals(id(), shadowOf(chosen.getPendingIntent()).getSavedIntent().getStringExtra("EXTRA_SHARE_ID"));
        // A null EXTRA_CHOSEN_COMPONENT reports that no app was picked.
        chosen.sendIntent(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, pick == null ? null : new ComponentName(pick, "Send")), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Hands the result code to the activity the dialog started, then runs the looper so the
        // dialog can finish.
        shadowOf(dialog).receiveResult(shadowOf(dialog).getNextStartedActivity(), result, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isFinishing());
    }

    private String id() {
        return started.getStringExtra("EXTRA_SHARE_ID");
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Fails the test if the condition is still false after TestSupport's ten-second wait.
        assertTrue(TestSupport.await(condition));
    }
}
