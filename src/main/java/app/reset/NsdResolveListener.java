/*
 * Resolve listener for one discovered service. Both outcomes are moved to the UI handler along
 * with the search generation and network captured at creation: a failure posts a ViewRefreshTask
 * of kind 1, and a success posts a ProbeCallback of kind 6 carrying the resolved info and the
 * network.
 */
package app.reset;

import android.net.Network;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import pro.wicreset.android.MainActivity;
import app.printer.reset.ProbeCallback;

public final class NsdResolveListener implements NsdManager.ResolveListener {
    public final MainActivity activity;
    public final int generation;
    public final Network network;

    public NsdResolveListener(MainActivity mainActivity, int generation, Network network) {
        this.activity = mainActivity;
        this.generation = generation;
        this.network = network;
    }

    @Override
    public final void onResolveFailed(NsdServiceInfo nsdServiceInfo, int errorCode) {
        this.activity.uiHandler.post(new ViewRefreshTask(this, this.generation, 1));
    }

    @Override
    public final void onServiceResolved(NsdServiceInfo nsdServiceInfo) {
        this.activity.uiHandler.post(new ProbeCallback(this, this.generation, nsdServiceInfo, this.network, 6));
    }
}
