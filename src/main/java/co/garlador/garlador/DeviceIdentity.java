package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import java.util.UUID;

/**
 * The persisted id of this device, sent with every API request.
 */
class DeviceIdentity {
    private final SharedPreferences preferences;

    DeviceIdentity(@NonNull Context context) {
        preferences = context.getSharedPreferences(ComponentFactory.PREFERENCES, Context.MODE_PRIVATE);
    }

    @NonNull
    synchronized String getId() {
        String id = preferences.getString("garlador-device-id", null);
        return id != null ? id : reset();
    }

    /**
     * Makes a new device id and returns it; the old identity's user id goes.
     */
    @NonNull
    synchronized String reset() {
        String id = UUID.randomUUID().toString();
        preferences.edit().putString("garlador-device-id", id).remove(EventTracker.USER_ID).apply();
        return id;
    }
}
