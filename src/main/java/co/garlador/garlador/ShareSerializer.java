/*
 * Converts a Share to a JSON object or string and rebuilds it. serialize and deserialize are thin
 * wrappers over toJson and fromJson. Parse errors surface as the checked JsonException, while a
 * failure while building JSON is rethrown unchecked as WrappedException.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns shares into JSON and back, for local storage and the server.
 */
class ShareSerializer {

    @NonNull
    String serialize(@NonNull Share share) {
        return toJson(share).toString();
    }

    @NonNull
    <T> T deserialize(@NonNull String json, @NonNull Class<T> type) throws JsonException {
        try {
            // Malformed text or a missing shareId makes JSONException, which is wrapped below; the
            // cast throws ClassCastException when type cannot hold a Share.
            return type.cast(fromJson(new JSONObject(json)));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    @NonNull
    JSONObject toJson(@NonNull Share share) {
        try {
            JSONObject json = new JSONObject();
            json.put("shareId", share.getShareId());
            // putOpt leaves the key out when the code is null, and fromJson reads an absent key
            // back as null.
            json.putOpt("code", share.getReferralCode().getCode());
            json.put("url", share.getUrl().toString());
            json.putOpt("sessionId", share.getSessionId());
            json.put("available", share.isAvailable());
            json.put("media", share.hasMedia());
            json.put("createdAt", share.getCreatedAt());
            return json;
        } catch (JSONException e) {
            throw new WrappedException(e);
        }
    }

    @NonNull
    Share fromJson(@NonNull JSONObject json) throws JSONException {
        // A missing url defaults to "/", and both that and a stored "/" become a null url.
        String url = json.optString("url", "/");
        Share share = new Share("/".equals(url) ? null : url, json.isNull("sessionId") ? null : json.getString("sessionId"),
            new ReferralCode(json.isNull("code") ? null : json.optString("code", null), json.getString("shareId")));
        share.setAvailable(json.optBoolean("available"));
        if (!json.optBoolean("media", true)) {
            share.clearMedia();
        }
        share.setCreatedAt(json.optLong("createdAt"));
        return share;
    }
}
