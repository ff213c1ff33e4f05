/*
 * Sends the SDK's POST requests through one OkHttp client whose interceptor processes every call,
 * and adds the fixed package and wrapper headers plus a per-request device-id header. uploadShare,
 * syncShares, uploadMedia and sendDebugData queue their work on one single-thread executor, so
 * those requests run one at a time in submission order. postJson and send block whichever thread
 * calls them. Results fan out to the registered SharesObserver and ShareListener lists on the
 * executor thread.
 */
package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * The SDK's HTTP client: every request is Hawk-signed and names the device, the app and the
 * wrapper.
 */
class ApiClient {
    private static final okhttp3.MediaType JSON = okhttp3.MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient client;
    private final DeviceIdentity identity;
    private final String baseUrl;
    private final Headers headers;
    /**
     * A single thread, so queued work, including the work DeepLinkHandler submits through execute,
     * never runs concurrently and keeps its submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Copy-on-write lists: a loop on the executor thread iterates a snapshot, so adding an
     * observer from another thread during that loop cannot throw ConcurrentModificationException.
     */
    private final List<SharesObserver> observers = new CopyOnWriteArrayList<>();
    private final List<ShareListener> listeners = new CopyOnWriteArrayList<>();
    private AppStateMonitor stateListener;

    ApiClient(@NonNull String apiKey, @NonNull String appId, @NonNull DeviceIdentity identity, @NonNull String baseUrl,
              @NonNull String packageName, @Nullable String packageVersion, @Nullable String wrapper, @Nullable String wrapperVersion) {
        client = new OkHttpClient.Builder()
            .addInterceptor(new HawkInterceptor.HawkInterceptorBuilder(appId, apiKey)
                .addUnhashedType("image/gif").addUnhashedType("video/mp4").build())
            .build();
        this.identity = identity;
        this.baseUrl = baseUrl;
        // Built once and sent on every request; the package header is always present, the version
        // only when it is non-null.
        Headers.Builder h = new Headers.Builder().add("X-Garlador-Package", packageName);
        if (packageVersion != null) {
            h.add("X-Garlador-Package-Version", packageVersion);
        }
        if (wrapper != null) {
            // The wrapper version is added only together with a wrapper name.
            h.add("X-Garlador-Wrapper", wrapper).add("X-Garlador-Wrapper-Version", wrapperVersion);
        }
        headers = h.build();
    }

    /**
     * Stores the tracker in the factory, so ComponentFactory.getInstance().getEventTracker() finds
     * it, then gives the tracker this client; the factory must already exist here.
     */
    void setEventTracker(@NonNull EventTracker eventTracker) {
        ComponentFactory.getInstance().setEventTracker(eventTracker);
        eventTracker.setApiClient(this);
    }

    void setStateListener(@NonNull AppStateMonitor monitor) {
        stateListener = monitor;
    }

    /** Runs the work on the client's background thread. */
    void execute(@NonNull Runnable runnable) {
        executor.execute(runnable);
    }

    void addSharesObserver(@NonNull SharesObserver observer) {
        observers.add(observer);
    }

    void addShareListener(@NonNull ShareListener listener) {
        listeners.add(listener);
    }

    /** Uploads the share; once the server has it, the observers hear of it. */
    void uploadShare(@NonNull final Share share) {
        execute(new Runnable() {
            @Override
            public void run() {
                // Observers hear of the share only when the post succeeds; on failure send has
                // logged the problem and nothing else happens.
                if (postJson("/shares", ComponentFactory.getInstance().getSerializer().toJson(share)) != null) {
                    List<Share> shares = new ArrayList<>();
                    shares.add(share);
                    for (SharesObserver observer : observers) {
                        observer.onSharesUpdated(shares);
                    }
                }
            }
        });
    }

    /** Fetches the server's copies of the shares, for the observers and the callback. */
    void syncShares(@NonNull final List<Share> shares, @Nullable final Garlador.ShareCallback callback) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray ids = new JSONArray();
                    for (Share share : shares) {
                        ids.put(share.getShareId());
                    }
                    // Sends only the share ids; the server's records, not the local shares, go on
                    // to the observers and the callback.
                    JSONObject answer = postJson("/shares/sync", new JSONObject().put("shareIds", ids));
                    // On a failed post neither the observers nor the callback are called.
                    if (answer == null) {
                        return;
                    }
                    // An answer without a shares array throws JSONException, which the catch below
                    // logs.
                    JSONArray found = answer.getJSONArray("shares");
                    List<Share> synced = new ArrayList<>();
                    for (int i = 0; i < found.length(); i++) {
                        synced.add(ComponentFactory.getInstance().getSerializer().fromJson(found.getJSONObject(i)));
                    }
                    for (SharesObserver observer : observers) {
                        observer.onSharesRetrieved(synced);
                    }
                    if (callback != null) {
                        callback.shares(synced);
                    }
                } catch (JSONException e) {
                    Logger.warn(e);
                }
            }
        });
    }

    /**
     * Uploads a media file. On failure a copy goes to the listeners, unless the file is a retry;
     * a retry that succeeds deletes its file.
     */
    void uploadMedia(@NonNull final Context context, @NonNull final MediaType type, @NonNull final File file, @NonNull final Share share) {
        execute(new Runnable() {
            @Override
            public void run() {
                // A file counts as a retry only when its parent is exactly the retry directory;
                // for example files/garlador-media-retry/x.gif is a retry, while a file in the
                // cache media directory is not.
                boolean retry = AndroidUtils.getMediaRetryDir(context).equals(file.getParentFile());
                // The path is /media/ followed by the share id with the type's extension appended
                // directly to it.
                if (send("/media/" + share.getShareId() + type.extension,
                    RequestBody.create(okhttp3.MediaType.parse(type.mimeType), file)) != null) {
                    if (retry) {
                        // Only a retry file is deleted on success; a file passed in from elsewhere
                        // is left in place.
                        file.delete();
                    }
                } else if (!retry) {
                    try {
                        // Listeners receive a fresh temp copy in the cache directory, named with
                        // the prefix upload and the type's extension, not the file passed in.
                        File copy = File.createTempFile("upload", type.extension, context.getCacheDir());
                        try (Source in = Okio.source(file); BufferedSink out = Okio.buffer(Okio.sink(copy))) {
                            out.writeAll(in);
                        }
                        // This is reached only when the copy was written completely; if copying
                        // throws, no listener is called.
                        for (ShareListener listener : listeners) {
                            listener.onMediaFileReady(copy, share);
                        }
                    } catch (IOException e) {
                        Logger.warn(e);
                    }
                }
            }
        });
    }

    void sendDebugData(@Nullable final String description, @Nullable final String packageName, @NonNull final List<String> lines) {
        // A null description or package name makes JSONObject.put remove that key, so it is simply
        // left out of the body.
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    postJson("/debug", new JSONObject().put("description", description)
                        .put("packageName", packageName).put("lines", new JSONArray(lines)));
                } catch (JSONException e) {
                    Logger.warn(e);
                }
            }
        });
    }

    /**
     * Posts the body to a path of the API, or to a whole URL, on the calling thread; the answer,
     * or null on failure.
     */
    @Nullable
    JSONObject postJson(@NonNull String pathOrUrl, @NonNull JSONObject body) {
        // The JSON is sent as a UTF-8 string; a successful answer that is not a JSON object is
        // logged and yields null.
        String answer = send(pathOrUrl, RequestBody.create(JSON, body.toString()));
        try {
            return answer != null ? new JSONObject(answer) : null;
        } catch (JSONException e) {
            Logger.warn(e);
            return null;
        }
    }

    /** Posts the body; the answer's text, or null on failure. */
    @Nullable
    private String send(@NonNull String pathOrUrl, @NonNull RequestBody body) {
        // HttpUrl.parse returns null for anything that is not an absolute http or https URL. A
        // path such as /shares is therefore appended to baseUrl, while a full URL is used as it
        // is.
        Request request = new Request.Builder()
            .url(HttpUrl.parse(pathOrUrl) != null ? pathOrUrl : baseUrl + pathOrUrl)
            .headers(headers)
            .header("X-Garlador-Device-Id", identity.getId())
            .post(body)
            .build();
        // try-with-resources closes the response on every path, including the non-2xx path that
        // never reads the body.
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful()) {
                // Only a successful, 2xx answer returns text; any other status is logged with the
                // path and code, and the method returns null.
                return response.body().string();
            }
            Logger.warnFormatted("%s answered %d", pathOrUrl, response.code());
        } catch (IOException e) {
            Logger.warn(e);
        }
        return null;
    }

    /**
     * Called on the executor thread with a temp copy of a media file whose first upload failed.
     */
    interface ShareListener {
        void onMediaFileReady(File tempFile, Share share);
    }

    /**
     * onSharesUpdated gets a one-element list after a successful upload; onSharesRetrieved gets
     * the shares that a sync returned.
     */
    interface SharesObserver {
        void onSharesUpdated(List<Share> shares);

        void onSharesRetrieved(List<Share> shares);
    }
}
