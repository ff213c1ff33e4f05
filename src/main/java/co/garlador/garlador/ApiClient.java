package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

import java.io.File;
import java.util.List;

/**
 * The SDK's HTTP client. SKELETON: to be written.
 */
class ApiClient {

    ApiClient(@NonNull String apiKey, @NonNull String appId, @NonNull DeviceIdentity identity, @NonNull String baseUrl,
              @NonNull String packageName, @Nullable String packageVersion, @Nullable String wrapper, @Nullable String wrapperVersion) {
    }

    void setEventTracker(@NonNull EventTracker eventTracker) {
        ComponentFactory.getInstance().setEventTracker(eventTracker);
        eventTracker.setApiClient(this);
    }

    void setStateListener(@NonNull AppStateMonitor monitor) {
    }

    void execute(@NonNull Runnable runnable) {
    }

    void addSharesObserver(@NonNull SharesObserver observer) {
    }

    void addShareListener(@NonNull ShareListener listener) {
    }

    void uploadShare(@NonNull Share share) {
    }

    void syncShares(@NonNull List<Share> shares, @Nullable Garlador.ShareCallback callback) {
    }

    void uploadMedia(@NonNull Context context, @NonNull MediaType type, @NonNull File file, @NonNull Share share) {
    }

    void sendDebugData(@Nullable String description, @Nullable String packageName, @NonNull List<String> lines) {
    }

    /**
     * Posts the body to a path of the API, or to a whole URL, on the calling thread; the answer,
     * or null on failure.
     */
    @Nullable
    JSONObject postJson(@NonNull String pathOrUrl, @NonNull JSONObject body) {
        return null;
    }

    interface ShareListener {
        void onMediaFileReady(File tempFile, Share share);
    }

    interface SharesObserver {
        void onSharesUpdated(List<Share> shares);

        void onSharesRetrieved(List<Share> shares);
    }
}
