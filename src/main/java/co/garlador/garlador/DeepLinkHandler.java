package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Resolves a link's share with the server, which records the opening for the sender, marks the
 * session as opened from that share and reports receivedShareOpened. Each link is handled once,
 * whether the activity it opened or the host app hands it in.
 */
class DeepLinkHandler {
    private final ApiClient apiClient;
    private final ClientStorage clientStorage;
    private final EventBus eventBus;
    private final ShareSerializer serializer;
    private final Set<Uri> handled = new HashSet<>();

    DeepLinkHandler(@NonNull ApiClient apiClient, @NonNull ClientStorage clientStorage, @NonNull EventBus eventBus, @NonNull ShareSerializer serializer) {
        this.apiClient = apiClient;
        this.clientStorage = clientStorage;
        this.eventBus = eventBus;
        this.serializer = serializer;
    }

    /**
     * @param clickTracked whether the caller tracks the link's click itself
     */
    void handle(@NonNull Uri uri, boolean clickTracked) {
        if (!handled.add(uri)) {
            return;
        }
        final ReferralCode referralCode = Event.fromUri(uri, clientStorage).referralCode;
        if (!clickTracked) {
            ComponentFactory.getInstance().getEventTracker().track(new LinkClickedEvent(uri, referralCode));
        }
        if (!referralCode.isValid()) {
            return;
        }
        apiClient.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean firstSession = clientStorage.isFirstSession();
                    JSONObject request = new JSONObject()
                        .put("sessionId", clientStorage.getSessionId())
                        .put("firstSession", firstSession);
                    JSONObject answer = apiClient.postJson("/shares/" + Uri.encode(referralCode.getId()) + "/opens", request);
                    if (answer == null) {
                        Logger.warn("Could not resolve the link's share");
                        return;
                    }
                    Share share = serializer.fromJson(answer.getJSONObject("share"));
                    clientStorage.setSessionShareId(share.getShareId());
                    eventBus.receivedShareOpened(new ReceivedShareOpenedEvent(share, firstSession,
                        answer.optLong("createdAt"), answer.isNull("senderUserId") ? null : answer.optString("senderUserId")));
                } catch (JSONException e) {
                    Logger.warn(e);
                }
            }
        });
    }
}
