package co.garlador.garlador;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The installed apps that take ACTION_SEND, read at the first share and again at refresh(). The
 * channels the user picked come first, the latest first; their order is kept in the preferences.
 */
class TargetManager {
    private static final String CHANNELS = "garlador-selected-channels";
    private final Context context;
    private final SharedPreferences preferences;
    private List<ShareTarget> targets;

    TargetManager(@NonNull Context context, @NonNull SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    @NonNull
    synchronized List<ShareTarget> getTargets() {
        if (targets == null) {
            refresh();
        }
        final List<String> channels = getChannels();
        List<ShareTarget> sorted = new ArrayList<>(targets);
        // A stable sort: the apps never picked keep the package manager's order.
        Collections.sort(sorted, new Comparator<ShareTarget>() {
            @Override
            public int compare(ShareTarget a, ShareTarget b) {
                return rank(channels, a) - rank(channels, b);
            }
        });
        return sorted;
    }

    /**
     * An app that takes GIFs gets GIF, one that takes video but no GIF gets MP4 where MP4 can be
     * made, a text-only app GIF. Each activity is listed once.
     */
    synchronized void refresh() {
        String[] types = {"image/gif", "video/mp4", "text/plain"};
        MediaType[] media = {MediaType.GIF, MediaType.MP4, MediaType.GIF};
        PackageManager pm = context.getPackageManager();
        Map<String, ShareTarget> found = new LinkedHashMap<>();
        for (int i = 0; i < types.length; i++) {
            if (!media[i].isAvailable(context)) {
                continue;
            }
            for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_SEND).setType(types[i]), 0)) {
                ActivityInfo a = info.activityInfo;
                String key = a.packageName + "/" + a.name;
                if (!found.containsKey(key)) {
                    found.put(key, new ShareTarget(a.packageName, a.name, info.loadLabel(pm), info.getIconResource(), media[i]));
                }
            }
        }
        targets = new ArrayList<>(found.values());
    }

    /** The picked app (a package name) moves to the front of the next shares' targets. */
    synchronized void selectChannel(@NonNull String channel, @Nullable String shareId) {
        List<String> channels = getChannels();
        channels.remove(channel);
        channels.add(0, channel);
        preferences.edit().putString(CHANNELS, TextUtils.join(",", channels)).apply();
    }

    @NonNull
    private List<String> getChannels() {
        String channels = preferences.getString(CHANNELS, "");
        return new ArrayList<>(channels.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(channels.split(",")));
    }

    private static int rank(@NonNull List<String> channels, @NonNull ShareTarget target) {
        int i = channels.indexOf(target.getPackageName());
        return i < 0 ? channels.size() : i;
    }
}
