package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * Counts started activities and calls the listener when the app comes back to the foreground. The
 * session's absence is measured from the moment the app went to the background.
 */
class AppStateMonitor implements Application.ActivityLifecycleCallbacks {
    private final Context context;
    private final StateChangeListener listener;
    private int started;
    private boolean inBackground;

    AppStateMonitor(@NonNull Context context, @NonNull StateChangeListener listener) {
        this.context = context;
        this.listener = listener;
    }

    void start() {
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        started++;
        if (inBackground) {
            inBackground = false;
            listener.onForeground();
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // The launching activity started before start(), so the count may go below zero.
        started = Math.max(0, started - 1);
        if (started == 0) {
            inBackground = true;
            ComponentFactory.getInstance().getSessionManager().markActive();
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }

    interface StateChangeListener {
        void onForeground();
    }
}
