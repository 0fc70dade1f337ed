/*
 * Mirrors a switch's checked state into both of the activity's pro flags, proMode and proChecked,
 * then redraws the screen through refreshUi so the display follows the toggle.
 */
package app.reset;

import android.widget.CompoundButton;

import pro.wicreset.android.MainActivity;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;

    public CheckedChangeListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        MainActivity mainActivity = this.activity;
        mainActivity.proMode = checked;
        mainActivity.proChecked = checked;
        mainActivity.refreshUi();
    }
}
