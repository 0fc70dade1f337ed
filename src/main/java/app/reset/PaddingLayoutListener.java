/*
 * Recomputes the side padding of a LinearLayout from the observed view's new width on every layout
 * change, which keeps the content centred in a column; top and bottom padding stay at 18dp and
 * 22dp.
 */
package app.reset;

import android.view.View;
import android.widget.LinearLayout;

import pro.wicreset.android.MainActivity;

public final class PaddingLayoutListener implements View.OnLayoutChangeListener {
    public final MainActivity activity;
    public final LinearLayout layout;

    public PaddingLayoutListener(MainActivity mainActivity, LinearLayout linearLayout) {
        this.activity = mainActivity;
        this.layout = linearLayout;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        MainActivity mainActivity = this.activity;
        // Centre the content in a column at most 550dp wide, with at least 18dp on each side.
        int max = Math.max(mainActivity.dp(18), ((right - left) - mainActivity.dp(550)) / 2);
        this.layout.setPadding(max, mainActivity.dp(18), max, mainActivity.dp(22));
    }
}
