/*
 * Handles keyboard actions on a text field. The Done action hides the keyboard and schedules a
 * refresh; any other action returns false and is left to the system.
 */
package app.reset;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import pro.wicreset.android.MainActivity;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final MainActivity activity;

    public EditorActionListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        MainActivity mainActivity = this.activity;
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return false;
        }
        mainActivity.hideKeyboard();
        mainActivity.scheduleRefresh();
        // Returning true consumes the Done action.
        return true;
    }
}
