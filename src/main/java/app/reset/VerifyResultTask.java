package app.reset;

import android.app.AlertDialog;

import org.json.JSONObject;

import printer.service2.ValueSnapshot;
import pro.wicreset.android.MainActivity;

/**
 * Shows the server's verdict on one purchase token. A purchase that carries a reset key fills the
 * key field and offers to reset with it.
 */
public final class VerifyResultTask implements Runnable {
    public final MainActivity activity;
    public final String token;
    public final ValueSnapshot snapshot;
    public final boolean samePrinter;
    public final JSONObject result;

    public VerifyResultTask(MainActivity activity, String token, ValueSnapshot snapshot, boolean samePrinter, JSONObject result) {
        this.activity = activity;
        this.token = token;
        this.snapshot = snapshot;
        this.samePrinter = samePrinter;
        this.result = result;
    }

    @Override
    public final void run() {
        if (activity.destroyed) {
            return;
        }
        if (!AppUtils.isPurchased(result)) {
            activity.hintText.setText("Zakup: " + result.optString("purchase_state", "?"));
            return;
        }
        activity.keyInput.setText(result.optString("key"));
        if (samePrinter && snapshot == activity.selectedPrinter) {
            new AlertDialog.Builder(activity).setMessage("Zakup potwierdzony. Zresetować teraz?")
                    .setPositiveButton("Resetuj", new DialogClickListener(activity, 2))
                    .setNegativeButton(activity.getString(pro.wicreset.android.R.string.cancel), null).show();
        }
    }
}
