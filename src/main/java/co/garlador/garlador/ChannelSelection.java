package co.garlador.garlador;

/**
 * The chooser's report of the app that the user picked.
 */
final class ChannelSelection {
    private ChannelSelection() {
    }

    interface ChannelSelectionListener {
        void onChannelSelected(String channelName, String shareId);
    }
}
