/*
 * Reacts to edits of the key field. Each user edit clears the stored options, key value and
 * confirmation key, then schedules a refresh and redraws. Edits made while restoringDraft is set
 * are ignored entirely, so restoring a saved draft leaves that state as it was.
 */
package app.reset;

import android.text.Editable;
import android.text.TextWatcher;

import pro.wicreset.android.MainActivity;

public final class InputWatcher implements TextWatcher {
    public final MainActivity activity;
    /**
     * Trimmed length of the text just before the current edit; beforeTextChanged sets it and
     * onTextChanged reads it for the same edit.
     */
    public int previousLength;

    public InputWatcher(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        this.previousLength = charSequence.toString().trim().length();
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        MainActivity mainActivity = this.activity;
        if (!mainActivity.restoringDraft) {
            // pauseToken grows by one on every user edit, and keyDraftSaved is true whenever the
            // field is non-empty after the edit.
            mainActivity.pauseToken++;
            mainActivity.keyDraftSaved = charSequence.length() > 0;
            this.activity.optionsJson = null;
            this.activity.keyValue = "";
            this.activity.confirmKey = "";
            // The keyboard hides only on the edit that goes from under 12 trimmed characters to a
            // complete key, as isKeyComplete tells. Later typing does not hide it again.
            if (this.previousLength < 12 && this.activity.isKeyComplete() && this.activity.keyInput.hasFocus()) {
                this.activity.hideKeyboard();
            }
            this.activity.scheduleRefresh();
            this.activity.refreshUi();
        }
    }
}
