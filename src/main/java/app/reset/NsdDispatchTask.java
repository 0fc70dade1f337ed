/*
 * Runnable for two kinds of callback. Kind 0 hands a service found by a discovery listener to the
 * activity's resolve queue; any other kind passes code and payload to a ResultHolder's report
 * method. Source, code and payload are untyped, so each kind must be created with the matching
 * source type.
 */
package app.reset;

import android.net.nsd.NsdServiceInfo;

import callbacks.ResultHolder;
import pro.wicreset.android.MainActivity;

public final class NsdDispatchTask implements Runnable {
    public final int kind;
    public final Object source;
    public final int code;
    public final Object payload;

    public NsdDispatchTask(Object source, int code, Object payload, int kind) {
        this.kind = kind;
        this.source = source;
        this.code = code;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                NsdDiscoveryListener listener = (NsdDiscoveryListener) this.source;
                NsdServiceInfo nsdServiceInfo = (NsdServiceInfo) this.payload;
                // For kind 0, code is the search generation. A service from an older search, or
                // one arriving after the activity is destroyed, is dropped.
                if (this.code == listener.activity.discoveryGeneration) {
                    MainActivity mainActivity = listener.activity;
                    if (!mainActivity.destroyed) {
                        mainActivity.pendingServiceInfos.add(nsdServiceInfo);
                        // The service is queued first, and resolveNextService is then called to
                        // take services from that queue.
                        MainActivity.resolveNextService(listener.activity);
                        return;
                    }
                    return;
                }
                return;
            default:
                ((ResultHolder) this.source).target.report(this.code, this.payload);
                return;
        }
    }
}
