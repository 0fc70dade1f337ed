package app.reset;

import android.net.Network;

import app.printer.reset.ProbeCallback;
import printer.service2.ServiceProfile;
import printer.service2.StatusReply;
import printer.service2.ValueSnapshot;
import pro.wicreset.android.MainActivity;

/**
 * Fetches pro status on a background thread, then posts the outcome to the UI thread.
 */
public final class StatusTask implements Runnable {
    public final MainActivity activity;
    public final int sessionId;
    public final ValueSnapshot listener;
    public final ServiceProfile session;
    public final String statusCode;
    public final Network network;

    public StatusTask(MainActivity activity, int sessionId, ValueSnapshot listener, ServiceProfile session, String statusCode, Network network) {
        this.activity = activity;
        this.sessionId = sessionId;
        this.listener = listener;
        this.session = session;
        this.statusCode = statusCode;
        this.network = network;
    }

    @Override
    public final void run() {
        Locks.operationLock.lock();
        StatusReply proState;
        try {
            // The fetch runs only if the operation token, printer and profile are unchanged and no
            // other operation is running. Otherwise null is posted. The lock is held during the
            // fetch.
            proState = sessionId == activity.operationToken && activity.selectedPrinter == listener && activity.proState == session && activity.isProReady() && !activity.operationRunning ? activity.fetchProStatus(statusCode, network, listener, session) : null;
        } catch (Exception e) {
            Locks.operationLock.unlock();
            String statusText = new NetworkFailureException("PRO_STATUS", e).classify();
            activity.uiHandler.post(new PrinterResultTask(activity, sessionId, listener, session, statusText));
            return;
        } catch (Throwable th) {
            Locks.operationLock.unlock();
            activity.uiHandler.post(new ProbeCallback(activity, sessionId, listener, session, 3));
            throw th;
        }
        Locks.operationLock.unlock();
        activity.uiHandler.post(new PrinterResultTask(activity, sessionId, listener, session, proState, 1));
    }
}
