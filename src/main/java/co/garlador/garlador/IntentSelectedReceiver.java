/*
 * Receives the broadcast sent after the user picks a target in a chooser, and passes the chosen
 * app's package name and the share id to a ChannelSelectionListener.
 */
package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

/**
 * Receives the chooser's selection broadcast and hands the picked app's package on.
 */
class IntentSelectedReceiver extends BroadcastReceiver {
    private final ChannelSelection.ChannelSelectionListener listener;

    IntentSelectedReceiver(@NonNull ChannelSelection.ChannelSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName component = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        // When there is no chosen component nothing is reported; the share id is null when the
        // intent lacks EXTRA_SHARE_ID.
        if (component != null) {
            listener.onChannelSelected(component.getPackageName(), intent.getStringExtra("EXTRA_SHARE_ID"));
        }
    }
}
