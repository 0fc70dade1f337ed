package tasks;

import android.net.Network;

import app.reset.NetworkLossCallback;
import pro.wicreset.android.MainActivity;

/**
 * Runs on the UI thread when a network is lost. Only the loss of the selected printer's network
 * clears the selection.
 */
public final class NetworkLostRunnable implements Runnable {
    public final NetworkLossCallback callback;
    public final Network network;
    public final int kind;

    public NetworkLostRunnable(NetworkLossCallback callback, Network network, int kind) {
        this.callback = callback;
        this.network = network;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity activity = this.callback.activity;
        if (!activity.destroyed && network.equals(activity.selectedNetwork)) {
            activity.clearSelection();
        }
    }
}
