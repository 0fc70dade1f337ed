/*
 * Runs a NetworkProbe under the shared operation lock. Before the probe it takes a wake lock,
 * registers the device unless already registered, and confirms the network is still Wi-Fi without
 * VPN. An exception posts onFailure, resets the session and shows the error. Cleanup then unlocks,
 * calls Locks.onUnlocked, releases the wake lock and posts finishOperation.
 */
package app.reset;

import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.util.function.Function;

import pro.wicreset.android.MainActivity;

public final class LockedRetryTask implements Runnable {
    public final MainActivity activity;
    public final Network network;
    public final NetworkProbe task;
    public final String tag;
    public final Runnable onFailure;
    public final boolean showResult;

    public LockedRetryTask(MainActivity activity, Network network, NetworkProbe task,
            String tag, Runnable onFailure, boolean showResult) {
        this.activity = activity;
        this.network = network;
        this.task = task;
        this.tag = tag;
        this.onFailure = onFailure;
        this.showResult = showResult;
    }

    @Override
    public final void run() {
        var activity = this.activity;
        var wifi = this.network;
        var task = this.task;
        var ip = this.tag;
        var onFailure = this.onFailure;
        var showResult = this.showResult;
        // lock() sits before the try, so the finally unlocks only a lock this thread actually
        // took.
        Locks.operationLock.lock();
        try {
            // The 600000 ms timeout, ten minutes, lets the wake lock expire by itself; finally
            // releases it sooner if it is still held.
            activity.wakeLock.acquire(600000L);
            if (!activity.registered) activity.registerDevice();
            if (!AppUtils.isWifiWithoutVpn(wifi,
                    (Function<Network, NetworkCapabilities>) activity.connectivity::getNetworkCapabilities))
                throw new NetworkFailureException("WIFI", new IOException("network_changed"));
            task.scan(ip, wifi);
        } catch (Exception e) {
            activity.uiHandler.post(onFailure);
            activity.resetSession();
            activity.showError(e);
        } finally {
            // This runs after success as well, so a destroyed activity always has its session
            // reset.
            if (activity.destroyed) activity.resetSession();
            Locks.operationLock.unlock();
            Locks.onUnlocked();
            if (activity.wakeLock.isHeld()) activity.wakeLock.release();
            activity.uiHandler.post(() -> MainActivity.finishOperation(activity, showResult));
        }
    }
}
