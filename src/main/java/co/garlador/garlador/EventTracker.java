/*
 * Turns tracked events into JSON bodies and posts them through ApiClient to the events URL. Each
 * answer is then read for a user id and for openings of shares this device sent. A new user id is
 * stored in preferences under USER_ID and passed to the user-id listener, and openings become
 * sentShareOpened calls on the BaseEventListener. All listener calls are posted to the main
 * looper. setApiClient must run before the first track call.
 */
package co.garlador.garlador;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Sends tracked events to the events URL. The answer carries this device's user id and the
 * openings of shares it sent, which go to the listeners on the main thread.
 */
class EventTracker {
    /** Set once a legacy OnEventsReceivedListener was passed to start(). */
    static boolean legacyListenerAttached = false;

    /**
     * The preference key is shared with DeviceIdentity, whose reset removes it so that a new
     * device id starts without a user id.
     */
    static final String USER_ID = "garlador-user-id";

    private final String eventsUrl;
    private final ClientStorage clientStorage;
    private final SharedPreferences preferences;
    private final BaseEventListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * URLs already tracked by this tracker instance, held in memory only and never cleared.
     */
    private final Set<Uri> clickedLinks = new HashSet<>();
    private ApiClient apiClient;
    private Garlador.OnUserIdReceivedListener userIdListener;

    EventTracker(@NonNull String eventsUrl, @NonNull ClientStorage clientStorage, @NonNull SharedPreferences preferences, @Nullable BaseEventListener listener) {
        this.eventsUrl = eventsUrl;
        this.clientStorage = clientStorage;
        this.preferences = preferences;
        this.listener = listener;
    }

    void setApiClient(@NonNull ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    @NonNull
    String getSessionId() {
        return clientStorage.getSessionId();
    }

    void track(@NonNull TrackedEvent event) {
        final JSONObject body;
        try {
            // putOpt leaves out a null channel and shareId; the body comes out as
            // {"events":[{"name":...,"sessionId":...,"data":{...}}],"legacy":false}.
            JSONObject data = new JSONObject().putOpt("channel", event.data.channel).putOpt("shareId", event.data.shareId)
                .put("values", new JSONObject(event.data.values));
            JSONObject json = new JSONObject().put("name", event.name).putOpt("sessionId", event.sessionId).put("data", data);
            body = new JSONObject().put("events", new JSONArray().put(json)).put("legacy", legacyListenerAttached);
        } catch (JSONException e) {
            Logger.warn(e);
            return;
        }
        apiClient.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = apiClient.postJson(eventsUrl, body);
                // A null answer means there is no usable response, so no listener is called.
                if (answer != null) {
                    received(answer);
                }
            }
        });
    }

    /** A link's click is tracked once, whichever way the link came in. */
    void track(@NonNull final LinkClickedEvent event) {
        // Set.add returns false for a URL already seen, so a second click on the same link is
        // neither reported nor sent.
        if (!clickedLinks.add(event.getUrl())) {
            return;
        }
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.linkClicked(event);
                }
            });
        }
        // The listener call is posted whether or not the send below succeeds.
        TrackedEvent tracked = new TrackedEvent("link-clicked", getSessionId());
        tracked.data.values.put("url", event.getUrl().toString());
        if (event.getReferralCode() != null) {
            tracked.data.values.put("referralCode", event.getReferralCode().toString());
        }
        track(tracked);
    }

    /** The listener hears the known user id now, and each new one. */
    synchronized void setOnUserIdReceivedListener(@Nullable Garlador.OnUserIdReceivedListener listener) {
        userIdListener = listener;
        // Delivers the id already stored, if any. Holding the monitor keeps received from storing
        // and delivering a new id in between, so the listener can't miss it.
        deliverUserId(preferences.getString(USER_ID, null));
    }

    private void received(@NonNull JSONObject answer) {
        String userId = answer.optString("userId", null);
        synchronized (this) {
            // Only an id that differs from the stored one is saved and delivered, so repeated
            // answers with the same id notify once.
            if (userId != null && !userId.equals(preferences.getString(USER_ID, null))) {
                preferences.edit().putString(USER_ID, userId).apply();
                deliverUserId(userId);
            }
        }
        JSONArray opens = answer.optJSONArray("opens");
        // The loop ends at once when there is no listener or no opens array.
        for (int i = 0; listener != null && opens != null && i < opens.length(); i++) {
            try {
                JSONObject open = opens.getJSONObject(i);
                // A JSON null receiverUserId becomes Java null rather than the string "null".
                final SentShareOpenedEvent event = new SentShareOpenedEvent(
                    ComponentFactory.getInstance().getSerializer().fromJson(open.getJSONObject("share")),
                    open.optBoolean("firstSession"), open.optLong("createdAt"),
                    open.isNull("receiverUserId") ? null : open.optString("receiverUserId"));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.sentShareOpened(event);
                    }
                });
            } catch (JSONException e) {
                // A malformed entry is logged and skipped; later entries are still handled.
                Logger.warn(e);
            }
        }
    }

    private void deliverUserId(@Nullable final String userId) {
        final Garlador.OnUserIdReceivedListener l = userIdListener;
        // Nothing is posted without both a listener and an id, e.g. before any answer has supplied
        // one.
        if (l != null && userId != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    l.onUserIdReceived(userId);
                }
            });
        }
    }
}
