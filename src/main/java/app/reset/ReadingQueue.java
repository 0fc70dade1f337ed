/*
 * Queue of JSON reading reports shared between threads and guarded by this instance's monitor. a
 * builds a report, appends it and posts MainActionTask kind 15 to the UI handler. poll sends a
 * copy of the queue in one request, removes those entries only after the request returns, then
 * posts an NsdDispatchTask with the batch size and response. report shows its code as a hint while
 * the activity is alive.
 */
package app.reset;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.billing.PurchaseApi;
import callbacks.ReportTarget;
import callbacks.ResultHolder;
import printer.service2.ValueSnapshot;
import pro.wicreset.android.MainActivity;

/**
 * Reading reports waiting for upload. poll sends them all in one request and drops them only once
 * the server has taken them.
 */
public final class ReadingQueue implements ReportTarget {
    public final MainActivity activity;
    public final ArrayList<JSONObject> pending = new ArrayList<>();

    public ReadingQueue(MainActivity activity) {
        this.activity = activity;
    }

    // Queues the report of one reading and starts the upload.
    public final void a(ValueSnapshot snapshot, String versionCode, String abi) throws Exception {
        JSONObject report = MainActivity.buildReportJson(null, snapshot).put("version_code", versionCode).put("abi", abi);
        synchronized (this) {
            pending.add(report);
        }
        activity.uiHandler.post(new MainActionTask(activity, 15));
    }

    public final synchronized boolean isEmpty() {
        return pending.isEmpty();
    }

    public final void poll(PurchaseApi api) throws Exception {
        ArrayList<JSONObject> batch;
        synchronized (this) {
            // The copy lets the network call run without holding the lock, and reports added
            // meanwhile stay queued for the next poll.
            batch = new ArrayList<>(pending);
        }
        if (batch.isEmpty()) {
            return;
        }
        // If the request throws, nothing is removed, so the whole batch is sent again on the next
        // poll.
        JSONObject response = api.request("mobile/readings", new JSONObject().put("readings", new JSONArray(batch)));
        synchronized (this) {
            // Removes only the objects that were sent, leaving any added during the request.
            pending.removeAll(batch);
        }
        activity.uiHandler.post(new NsdDispatchTask(new ResultHolder(this), batch.size(), response, 1));
    }

    @Override
    public final void report(int code, Object payload) {
        if (!activity.destroyed) {
            activity.hintText.setText("Wysłano raporty odczytu: " + code);
        }
    }
}
