/*
 * Drives ExampleActivity under Robolectric from launch to share. It starts a server object, points
 * the SDK at the server through the garlador.apiUrl system property, and registers two activities
 * that accept shares. It then launches the activity with the server's config and waits for the
 * started chooser intent. Finally it prints the chooser targets, the share link and what the
 * server received. The property is set before the activity starts because
 * ComponentFactory.createApiClient reads it when it builds the client.
 */
package co.garlador.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LabeledIntent;
import android.os.Looper;
import android.os.Parcelable;

import co.garlador.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the example under Robolectric against the stand-in server, with two apps installed that
 * take shares, and prints what came back: `mvn -q -B test -Dtest=RunExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer("example-app", "example-key");
        server.start();
        System.setProperty("garlador.apiUrl", server.url());
        install("com.twitter.android");
        install("com.example.chat");

        Intent launch = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
            .putExtra(ExampleActivity.EXTRA_CONFIG, server.config());
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, launch).setup().get();
        // idleFor advances the main looper's clock by one second, which runs the activity's
        // delayed stop-and-share runnable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent started = null;
        // Polls up to 500 times at 20 ms, about 10 seconds, idling the main looper each time so
        // that work posted back to it runs before the next check for a started activity.
        for (int i = 0; i < 500 && started == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
        }
        // If no activity was started within the loop, started is null here and this line throws
        // NullPointerException.
        Intent chooser = started.getParcelableExtra("EXTRA_SHARE_INTENT");
        List<Intent> targets = new ArrayList<>();
        for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            targets.add((Intent) p);
        }
        // The chooser's main intent goes last, after its initial intents, so targets follows the
        // chooser's listing order.
        targets.add((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        // Prints the second line of the first target's EXTRA_TEXT as the link; a text with only
        // one line would throw ArrayIndexOutOfBoundsException.
        System.out.println("Share link: " + targets.get(0).getStringExtra(Intent.EXTRA_TEXT).split("\n")[1]);
        for (Intent target : targets) {
            System.out.println("Chooser target: " + (target instanceof LabeledIntent ? ((LabeledIntent) target).getNonLocalizedLabel() : "")
                + " " + target.getComponent().getPackageName() + " " + target.getType() + " " + target.getParcelableExtra(Intent.EXTRA_STREAM));
        }

        // The media may reach the server after the chooser is seen, so this waits up to about 10
        // seconds for any media to arrive.
        for (int i = 0; i < 500 && server.media().isEmpty(); i++) {
            Thread.sleep(20);
        }
        System.out.println("Stand-in's shares: " + server.shares().values());
        for (String name : server.media().keySet()) {
            System.out.println("Stand-in's media: " + name + ", " + server.media().get(name).length + " bytes");
        }
        server.shutdown();
    }

    /**
     * Adds an activity named <package>.ShareActivity to the shadow package manager, with
     * ACTION_SEND filters for text/plain and image/gif, so share queries for those types resolve
     * to it.
     */
    private static void install(String packageName) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(packageName, packageName + ".ShareActivity");
        pm.addActivityIfNotPresent(component);
        for (String type : Arrays.asList("text/plain", "image/gif")) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addDataType(type);
            pm.addIntentFilterForActivity(component, filter);
        }
    }
}
