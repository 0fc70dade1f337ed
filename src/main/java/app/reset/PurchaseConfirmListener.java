/*
 * Confirm-button handler for a service command. It runs the command only if the state the dialog
 * was built for still holds: it resets the operation state, shows a wait toast, and starts a
 * ServiceCommandTask through runSecureOperation.
 */
package app.reset;

import android.content.DialogInterface;

import printer.service2.ServiceProfile;
import printer.service2.ValueSnapshot;
import pro.wicreset.android.MainActivity;
import pro.wicreset.android.R;
import tasks.StepRunnable;

public final class PurchaseConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final ValueSnapshot printer;
    public final ServiceProfile profile;
    public final String token;

    public PurchaseConfirmListener(ValueSnapshot printer, ServiceProfile profile, String token, MainActivity activity) {
        this.activity = activity;
        this.printer = printer;
        this.profile = profile;
        this.token = token;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity activity = this.activity;
        ValueSnapshot selectedPrinter = this.printer;
        ServiceProfile profile = this.profile;
        String token = this.token;
        // The reference comparisons require the same snapshot and profile objects to still be
        // current. A reselection or reload while the dialog was open, a running operation, or an
        // already submitted printer makes the click do nothing.
        if (!activity.operationRunning && activity.selectedPrinter == selectedPrinter && activity.proState == profile && !activity.isPrinterSubmitted()) {
            activity.resetOperationState();
            activity.showToast(R.string.please_wait);
            activity.runSecureOperation(new ServiceCommandTask(selectedPrinter, profile, token, activity), new StepRunnable(1), false);
        }
    }
}
