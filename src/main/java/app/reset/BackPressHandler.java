package app.reset;

import android.view.View;
import android.window.OnBackInvokedCallback;

import pro.wicreset.android.MainActivity;

/**
 * Back closes an open panel first, and leaves the screen only when none is open.
 */
public final class BackPressHandler implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackPressHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        for (View panel : new View[]{activity.discoveryPanel, activity.keyPanel}) {
            if (panel.getVisibility() == View.VISIBLE) {
                panel.setVisibility(View.GONE);
                return;
            }
        }
        activity.finish();
    }
}
