/*
 * Refreshes a printer's status under the operation lock. It fetches only while the token, selected
 * printer and profile still match the activity, isProReady holds and no operation is running;
 * otherwise status stays null. The result goes to the UI thread in a PrinterResultTask, and an
 * Exception goes there as classified failure text. Any other Throwable posts a ProbeCallback and
 * is rethrown.
 */
package app.reset;

import android.net.Network;

import app.printer.reset.ProbeCallback;
import printer.service2.ServiceProfile;
import printer.service2.StatusReply;
import printer.service2.ValueSnapshot;
import pro.wicreset.android.MainActivity;

public final class StatusTask implements Runnable {
    public final MainActivity activity;
    public final int token;
    public final ValueSnapshot printer;
    public final ServiceProfile profile;
    public final String host;
    public final Network network;

    public StatusTask(MainActivity activity, int token, ValueSnapshot printer, ServiceProfile profile, String host, Network network) {
        this.activity = activity;
        this.token = token;
        this.printer = printer;
        this.profile = profile;
        this.host = host;
        this.network = network;
    }

    @Override
    public final void run() {
        Locks.operationLock.lock();
        StatusReply status;
        try {
            // printer and profile are compared with ==, so a newer selection skips the fetch even
            // when it holds equal data.
            status = token == activity.operationToken && activity.selectedPrinter == printer && activity.proState == profile && activity.isProReady() && !activity.operationRunning ? activity.fetchProStatus(host, network, printer, profile) : null;
        } catch (Exception e) {
            // With no finally block, each exit path unlocks by hand before it posts its result.
            Locks.operationLock.unlock();
            String statusText = new NetworkFailureException("PRO_STATUS", e).classify();
            activity.uiHandler.post(new PrinterResultTask(activity, token, printer, profile, statusText));
            return;
        } catch (Throwable th) {
            Locks.operationLock.unlock();
            activity.uiHandler.post(new ProbeCallback(activity, token, printer, profile, 3));
            throw th;
        }
        Locks.operationLock.unlock();
        activity.uiHandler.post(new PrinterResultTask(activity, token, printer, profile, status, 1));
    }
}
