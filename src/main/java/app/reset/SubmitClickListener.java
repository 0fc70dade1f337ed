/*
 * Click handler for manual IP entry. It validates the typed address, selects the printer at that
 * address on the current Wi-Fi network, and then hides the entry layout.
 */
package app.reset;

import android.view.View;
import android.widget.LinearLayout;

import pro.wicreset.android.MainActivity;

public final class SubmitClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final LinearLayout layout;

    public SubmitClickListener(MainActivity mainActivity, LinearLayout linearLayout) {
        this.activity = mainActivity;
        this.layout = linearLayout;
    }

    @Override
    public final void onClick(View view) {
        LinearLayout linearLayout = this.layout;
        MainActivity mainActivity = this.activity;
        try {
            mainActivity.selectPrinter(MainActivity.validateIp(mainActivity.ipInput.getText().toString()), mainActivity.findWifiNetwork(), null);
            // The layout hides only after validateIp, findWifiNetwork and selectPrinter have all
            // succeeded; any exception leaves it visible and is shown through showError.
            linearLayout.setVisibility(View.GONE);
        } catch (Exception exc) {
            mainActivity.showError(exc);
        }
    }
}
