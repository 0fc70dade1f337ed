/*
 * Runnable whose action number picks one of four jobs for the activity. Action 0 checks a purchase
 * token: it stores the token, asks the server to verify it, sends a reading when the reply matches
 * a recent snapshot of the selected printer, keeps or drops the token according to the reply, and
 * posts the result or the error to the UI handler. On both outcomes action 0 then posts a
 * MainActionTask of kind 10. Action 1 shows text in the hint and progress views, action 2 queues a
 * service name for polling, and any other action shows the text in a dialog with a copy button.
 */
package app.reset;

import android.app.AlertDialog;
import android.widget.TextView;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.json.JSONObject;

import app.billing.PurchaseApi;
import printer.service2.ValueSnapshot;
import pro.wicreset.android.MainActivity;
import pro.wicreset.android.R;

public final class MainTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final String text;

    public MainTask(MainActivity activity, String text, int action) {
        this.action = action;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.action) {
            case 0:
                try {
                    try {
                        PurchaseApi store = mainActivity.tokenStore;
                        // The store stays locked for the whole load, modify and save sequence, so
                        // two tasks cannot overwrite each other's changes. The token is saved
                        // before any request, so it stays stored when verification throws.
                        synchronized (store) {
                            LinkedHashSet<String> tokens = store.loadTokens();
                            // A LinkedHashSet keeps insertion order and ignores a token that is
                            // already stored.
                            tokens.add(text);
                            store.saveTokens(tokens);
                        }
                        JSONObject reply = mainActivity.apiClient.request("mobile/purchases/verify", new JSONObject().put("purchase_token", text));
                        ValueSnapshot snapshot = mainActivity.selectedPrinter;
                        // verified requires a selected printer whose profile id and name match the
                        // reply, as isSamePrinter decides.
                        boolean verified = snapshot != null && AppUtils.isSamePrinter(reply, (String) snapshot.owner.profileId, snapshot.name);
                        if (verified) {
                            // The reading is only sent while the snapshot is less than two minutes old.
                            if (System.nanoTime() - snapshot.createdNanos < 120000000000L && !AppUtils.isRefundedOrRevoked(reply) && reply.optString("purchase_state").equals("PURCHASED")) {
                                // When a reading is sent, its reply replaces the verification
                                // reply, and that reply is the one cached and posted below.
                                reply = mainActivity.apiClient.request("mobile/purchases/reading", MainActivity.buildReportJson(text, snapshot));
                            }
                        }
                        // The reply is cached under the token. If the reply shows a refund or
                        // revocation, the cached reply and the stored token are both removed
                        // again.
                        mainActivity.lastResults.put(text, reply);
                        if (AppUtils.isRefundedOrRevoked(reply)) {
                            PurchaseApi tokenStore = mainActivity.tokenStore;
                            synchronized (tokenStore) {
                                LinkedHashSet<String> remaining = tokenStore.loadTokens();
                                remaining.remove(text);
                                tokenStore.saveTokens(remaining);
                            }
                            mainActivity.lastResults.remove(text);
                        }
                        // The UI task receives the snapshot read at the start of this task, even
                        // if the selection changed during the requests.
                        mainActivity.uiHandler.post(new VerifyResultTask(mainActivity, text, snapshot, verified, reply));
                    } catch (Exception e) {
                        // false only for 4xx responses other than 409 and 429
                        boolean transientError = !((e instanceof ServerRejectException) && ((ServerRejectException) e).httpStatus < 500 && !Arrays.asList(409, 429).contains(((ServerRejectException) e).httpStatus));
                        mainActivity.uiHandler.post(new VerifyErrorTask(mainActivity, text, e, transientError));
                    }
                } catch (Throwable th) {
                    // The kind 10 task is posted on both normal and abrupt exit, so the UI handler
                    // receives it exactly once per run; the throwable is then rethrown.
                    mainActivity.uiHandler.post(new MainActionTask(mainActivity, 10));
                    throw th;
                }
                mainActivity.uiHandler.post(new MainActionTask(mainActivity, 10));
                return;
            case 1:
                // Actions 1 and higher do nothing once the activity is destroyed, so views are not
                // touched after that point.
                if (!mainActivity.destroyed) {
                    mainActivity.hintText.setText(text);
                    TextView textView = mainActivity.progressText;
                    // progressText may be null, and in that case only hintText is updated.
                    if (textView != null) {
                        textView.setText(text);
                        return;
                    }
                    return;
                }
                return;
            case 2:
                if (!mainActivity.destroyed) {
                    // The name is added to pendingServices and pollNextService is called to
                    // process the queue.
                    mainActivity.pendingServices.add(text);
                    mainActivity.pollNextService();
                    return;
                }
                return;
            default:
                if (!mainActivity.destroyed) {
                    TextView numberView = new TextView(mainActivity);
                    numberView.setText(text);
                    numberView.setTextIsSelectable(true);
                    numberView.setTextSize(17.0f);
                    // The padding is 24dp on the sides and 18dp on the top and bottom, converted
                    // to pixels with dp.
                    numberView.setPadding(mainActivity.dp(24), mainActivity.dp(18), mainActivity.dp(24), mainActivity.dp(18));
                    // The text view is selectable, so part of the number can be copied by hand;
                    // the Copy button passes the full text to CopyClickListener.
                    new AlertDialog.Builder(mainActivity).setTitle(mainActivity.getString(R.string.installation_number)).setView(numberView).setNegativeButton(mainActivity.getString(R.string.close), null).setPositiveButton(mainActivity.getString(R.string.copy), new CopyClickListener(mainActivity, text)).show();
                    return;
                }
                return;
        }
    }
}
