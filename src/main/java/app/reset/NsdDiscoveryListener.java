/*
 * DNS-SD discovery listener for one service type within one search. Only found services are acted
 * on: each is posted to the UI handler as an NsdDispatchTask of kind 0, tagged with the generation
 * given at creation. Start, stop, lost and failure callbacks are ignored.
 */
package app.reset;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import pro.wicreset.android.MainActivity;

public final class NsdDiscoveryListener implements NsdManager.DiscoveryListener {
    public final MainActivity activity;
    /**
     * Holds the discovery generation that MainClickListener passes in.
     */
    public final int requestId;

    public NsdDiscoveryListener(MainActivity activity, int requestId) {
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override
    public final void onDiscoveryStarted(String s) {
    }

    @Override
    public final void onDiscoveryStopped(String s) {
    }

    @Override
    public final void onServiceFound(NsdServiceInfo info) {
        this.activity.uiHandler.post(new NsdDispatchTask(this, this.requestId, info, 0));
    }

    @Override
    public final void onServiceLost(NsdServiceInfo info) {
    }

    @Override
    public final void onStartDiscoveryFailed(String s, int i) {
    }

    @Override
    public final void onStopDiscoveryFailed(String s, int i) {
    }
}
