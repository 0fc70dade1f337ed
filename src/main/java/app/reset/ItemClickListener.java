/*
 * Click handler for one cleaning action row, passing that action's actionId and the label given at
 * construction to the activity's confirmServiceCommand.
 */
package app.reset;

import android.view.View;

import printer.service2.CleaningAction;
import pro.wicreset.android.MainActivity;

public final class ItemClickListener implements View.OnClickListener {
    public final String label;
    public final MainActivity activity;
    public final CleaningAction action;

    public ItemClickListener(MainActivity mainActivity, CleaningAction action, String label) {
        this.activity = mainActivity;
        this.action = action;
        this.label = label;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        // The label is fixed when the listener is created and is not read from the clicked view.
        mainActivity.confirmServiceCommand(this.action.actionId, this.label);
    }
}
