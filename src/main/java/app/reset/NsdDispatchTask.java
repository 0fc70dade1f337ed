package app.reset;

import android.net.nsd.NsdServiceInfo;

import callbacks.ResultHolder;
import pro.wicreset.android.MainActivity;

/**
 * kind 0 hands a found service to the activity on the UI thread. Any other kind passes code and
 * payload to the holder's target.
 */
public final class NsdDispatchTask implements Runnable {
    public final int kind;
    public final Object source;
    public final int code;
    public final Object payload;

    public NsdDispatchTask(Object obj, int i5, Object obj2, int i6) {
        this.kind = i6;
        this.source = obj;
        this.code = i5;
        this.payload = obj2;
    }

    @Override
    public final void run() {
        int i5 = this.kind;
        Object obj = this.payload;
        Object obj2 = this.source;
        int i6 = this.code;
        switch (i5) {
            case 0:
                NsdDiscoveryListener listener = (NsdDiscoveryListener) obj2;
                NsdServiceInfo nsdServiceInfo = (NsdServiceInfo) obj;
                // For kind 0, code is the discovery generation. Services from an earlier search
                // are dropped.
                if (i6 == listener.activity.discoveryGeneration) {
                    MainActivity mainActivity = listener.activity;
                    if (!mainActivity.destroyed) {
                        mainActivity.pendingServiceInfos.add(nsdServiceInfo);
                        MainActivity.resolveNextService(listener.activity);
                        return;
                    }
                    return;
                }
                return;
            default:
                ((ResultHolder) obj2).target.report(i6, obj);
                return;
        }
    }
}
