package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * The installed apps that take ACTION_SEND. SKELETON: to be written.
 */
class TargetManager {
    TargetManager(@NonNull Context context, @NonNull SharedPreferences preferences) {
    }

    @NonNull
    List<ShareTarget> getTargets() {
        return new ArrayList<>();
    }

    void refresh() {
    }

    void selectChannel(@NonNull String channel, @Nullable String shareId) {
    }
}
