/*
 * Dialog button handler that starts a reset. It holds the printer snapshot, target, scope and pro
 * flag captured when the dialog was built, and on click hands a ResetNetworkTask built from them
 * to runSecureOperation.
 */
package app.reset;

import android.content.DialogInterface;

import printer.service2.ValueSnapshot;
import pro.wicreset.android.MainActivity;
import tasks.StepRunnable;

public final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final ValueSnapshot printer;
    public final boolean pro;
    public final String scope;
    public final String target;

    public ConfirmDialogListener(MainActivity activity, ValueSnapshot printer, String target, String scope, boolean pro) {
        this.activity = activity;
        this.printer = printer;
        this.target = target;
        this.scope = scope;
        this.pro = pro;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity activity = this.activity;
        ValueSnapshot printer = this.printer;
        String target = this.target;
        String scope = this.scope;
        boolean pro = this.pro;
        // The values come from the fields set when the dialog was created, so a printer selected
        // after the dialog opened does not change which snapshot the reset task receives.
        activity.runSecureOperation(new ResetNetworkTask(activity, printer, target, scope, pro), new StepRunnable(1), true);
    }
}
