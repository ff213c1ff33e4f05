/*
 * Static helpers that recognise share links, make log tags, and gather device, install and session
 * details. The reporting methods all funnel into the private track. It wraps a map of values into
 * a TrackedEvent stamped with the current session id and hands it to the EventTracker from
 * ComponentFactory, so ComponentFactory.getInstance() must return a set-up factory before they
 * run.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Links, tags, and the device, install and session reports.
 */
final class GarladorUtils {
    /** The domain of share links, as the garlador_host resource gives it. */
    static final String LINK_DOMAIN = "mgcl.co";

    /**
     * Shared by all callers; incrementAndGet keeps the numbers distinct across threads.
     */
    private static final AtomicLong tags = new AtomicLong();

    private GarladorUtils() {
    }

    static boolean isGarladorUri(@NonNull Uri uri) {
        String scheme = uri.getScheme();
        return ("https".equals(scheme) || "http".equals(scheme)) && LINK_DOMAIN.equalsIgnoreCase(uri.getHost());
    }

    /** A tag unique in this process, for the debug log. */
    @NonNull
    static String createTag(@NonNull String prefix) {
        // Numbers start at 1 and rise across all prefixes, e.g. "share-1" then "capture-2".
        return prefix + "-" + tags.incrementAndGet();
    }

    @NonNull
    static Map<String, Object> readDeviceInfo(@NonNull Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // LinkedHashMap keeps the keys in insertion order in the report.
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        info.put("osVersion", Build.VERSION.RELEASE);
        info.put("sdk", Build.VERSION.SDK_INT);
        info.put("locale", Locale.getDefault().toString());
        // Pixel size under the current configuration, e.g. "1080x1920".
        info.put("screen", metrics.widthPixels + "x" + metrics.heightPixels);
        return info;
    }

    static void trackDeviceInfo(@NonNull Map<String, Object> info) {
        track("device-info", info);
    }

    /** Tracks a first install, once for the app's data. */
    static void checkInstallation(@NonNull Context context) {
        SharedPreferences preferences = context.getSharedPreferences(ComponentFactory.PREFERENCES, Context.MODE_PRIVATE);
        // The flag lives in app preferences, so clearing app data or reinstalling reports an
        // install again. It is set as soon as the event is handed over, whether or not the send
        // succeeds.
        if (!preferences.getBoolean("garlador-installed", false)) {
            track("install", new LinkedHashMap<String, Object>());
            preferences.edit().putBoolean("garlador-installed", true).apply();
        }
    }

    @NonNull
    static Map<String, Object> getSessionInfo(@NonNull Context context) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("packageName", context.getPackageName());
        try {
            info.put("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // A package the manager can't find reports "NA" instead of failing.
            info.put("appVersion", "NA");
        }
        info.put("firstSession", ComponentFactory.getInstance().getClientStorage().isFirstSession());
        return info;
    }

    static void reportSessionInfo(@NonNull Map<String, Object> info) {
        track("session", info);
    }

    private static void track(@NonNull String name, @NonNull Map<String, Object> values) {
        ComponentFactory factory = ComponentFactory.getInstance();
        TrackedEvent event = new TrackedEvent(name, factory.getClientStorage().getSessionId());
        event.data.values.putAll(values);
        factory.getEventTracker().track(event);
    }
}
