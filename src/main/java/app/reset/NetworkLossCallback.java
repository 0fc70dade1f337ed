/*
 * Watches for the loss of a network and hands each onLost event to the UI thread as a
 * NetworkLostRunnable of kind 3, carrying this callback and the lost Network.
 */
package app.reset;

import android.net.ConnectivityManager;
import android.net.Network;

import pro.wicreset.android.MainActivity;
import tasks.NetworkLostRunnable;

public final class NetworkLossCallback extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;

    public NetworkLossCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onLost(Network network) {
        // ConnectivityManager delivers network callbacks off the main thread, so the handling is
        // moved to the UI thread with runOnUiThread.
        this.activity.runOnUiThread(new NetworkLostRunnable(this, network, 3));
    }
}
