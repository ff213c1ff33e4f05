/*
 * Runs on every activity creation in the app. When the launching intent's data is a link that
 * GarladorUtils recognises, it passes the link to the DeepLinkHandler with clickTracked false, so
 * the handler tracks the click itself. The other lifecycle callbacks do nothing.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * Hands the Garlador link that an activity was opened with to the DeepLinkHandler.
 */
class ActivityLifecycleObserver implements Application.ActivityLifecycleCallbacks {
    private final DeepLinkHandler deepLinkHandler;

    ActivityLifecycleObserver(@NonNull DeepLinkHandler deepLinkHandler) {
        this.deepLinkHandler = deepLinkHandler;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        // The intent is checked for null before its data is read.
        Uri uri = activity.getIntent() != null ? activity.getIntent().getData() : null;
        if (uri != null && GarladorUtils.isGarladorUri(uri)) {
            // The handler ignores a URI it has already handled, so recreating an activity with the
            // same intent does not repeat the request.
            deepLinkHandler.handle(uri, false);
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
