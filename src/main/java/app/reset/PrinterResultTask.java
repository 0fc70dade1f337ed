package app.reset;

import android.net.Network;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

import app.printer.reset.ProbeCallback;
import pro.wicreset.android.MainActivity;
import printer.service2.ServiceProfile;
import printer.service2.StatusReply;
import printer.service2.ValueSnapshot;

/**
 * Runnable whose kind picks the branch in run(). Kind 0 applies a key value and options, kinds 1
 * and 2 hand a pro status to applyProStatus, and any other kind reads counters. The token and
 * printer are compared with the activity's current values so stale results are dropped.
 */
public final class PrinterResultTask implements Runnable {
    public final int kind;

    public final MainActivity activity;

    public final int code;

    public final ValueSnapshot target;

    public final Object payload;

    public final Object data;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                {
                    String keyValue = (String) data;
                    JSONObject options = (JSONObject) payload;
                    // A result from an older pause token, another selected printer or a destroyed
                    // activity is discarded without touching the UI.
                    if (!activity.destroyed
                            && code == activity.pauseToken
                            && target == activity.selectedPrinter) {
                        activity.keyValue = keyValue;
                        activity.optionsJson = options;
                        activity.refreshUi();
                    }
                    return;
                }

            // Kind 1 passes the status object and an empty string. Kind 2 passes null and the
            // string held in data.
            case 1:
                MainActivity.applyProStatus(
                        this.activity,
                        this.code,
                        this.target,
                        (ServiceProfile) data,
                        (StatusReply) payload,
                        "");
                return;

            case 2:
                MainActivity.applyProStatus(
                        this.activity,
                        this.code,
                        this.target,
                        (ServiceProfile) payload,
                        null,
                        (String) data);
                return;

            default:
                {
                    String task = (String) data;
                    Network network = (Network) payload;
                    // Every exit below releases the lock exactly once before posting a result,
                    // including when readCounters throws.
                    ReentrantLock paramLock = PrinterJobGate.jobLock;
                    paramLock.lock();

                    skipped:
                    {
                        PurchaseSnapshot result;
                        try {
                            // read only while this request is still current and no operation runs
                            if (!(!activity.destroyed
                                    && code == activity.readToken
                                    && activity.selectedPrinter == target)
                                    || activity.operationRunning) {
                                // A stale or busy request skips the read and falls through to post
                                // ResultTask kind 0.
                                break skipped;
                            }
                            // the counters are read while the job lock is held
                            result = activity.readCounters(task, network, target);
                        } catch (Exception throwable) {
                            // A failed read posts ResultTask kind 1. Non-Exception throwables get
                            // the same unlock and post, then are rethrown.
                            PrinterJobGate.jobLock.unlock();
                            activity.uiHandler.post(new ResultTask(activity, code, target, 1));
                            return;
                        } catch (Throwable throwable) {
                            PrinterJobGate.jobLock.unlock();
                            activity.uiHandler.post(new ResultTask(activity, code, target, 1));
                            throw throwable;
                        }

                        // Success hands the read result to ProbeCallback with kind 4.
                        paramLock.unlock();
                        activity.uiHandler.post(new ProbeCallback(activity, code, target, result, 4));
                        return;
                    }

                    paramLock.unlock();
                    activity.uiHandler.post(new ResultTask(activity, code, target, 0));
                    return;
                }
        }
    }

    /**
     * Always kind 2, and it stores the profile in payload and the status string in data. This is
     * the reverse of the general constructor, and case 2 casts to match.
     */
    public PrinterResultTask(MainActivity activity, int token, ValueSnapshot printer, ServiceProfile service, String proStatus) {
        this.kind = 2;
        this.activity = activity;
        this.code = token;
        this.target = printer;
        this.payload = service;
        this.data = proStatus;
    }

    /**
     * arg1 goes to data and arg2 to payload. The kind decides how run() casts them, so a
     * mismatched pair fails with ClassCastException.
     */
    public PrinterResultTask(MainActivity activity, int token, ValueSnapshot printer, Object arg1, Object arg2, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.code = token;
        this.target = printer;
        this.data = arg1;
        this.payload = arg2;
    }
}
