package co.garlador.garlador;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows the chooser for a result and reports its outcome to the EventBus. Translucent, so only
 * the chooser is seen.
 */
public class ShareActivity extends Activity {
    /** When share() began (System.nanoTime()); set by ShareManager. */
    static long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A re-created activity waits for the chooser it already started.
        if (savedInstanceState == null) {
            ComponentFactory.getInstance().getShareManager().setSelectedChannel(null);
            Intent chooser = getIntent().getParcelableExtra("EXTRA_SHARE_INTENT");
            startActivityForResult(chooser, 0);
            Diagnostics.logTiming("showShareDialog", startTime);
        }
    }

    /**
     * A picked app is completed when it returns RESULT_OK and possibly completed otherwise (many
     * apps return a cancel even after sending); no pick is a dismissal.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ComponentFactory factory = ComponentFactory.getInstance();
        EventBus eventBus = factory.getEventBus();
        if (factory.getShareManager().getSelectedChannel() == null) {
            eventBus.shareDismissed();
        } else if (resultCode == RESULT_OK) {
            eventBus.shareCompleted();
        } else {
            eventBus.sharePossiblyCompleted();
        }
        ShareManager.clearShareInProgress();
        finish();
    }
}
