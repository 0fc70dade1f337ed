/*
 * Filters an ArrayAdapter as the user types by passing the field's new text to the adapter's
 * filter on each change; the before and after hooks do nothing.
 */
package app.reset;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;

public final class FilterTextWatcher implements TextWatcher {
    public final ArrayAdapter adapter;

    public FilterTextWatcher(ArrayAdapter arrayAdapter) {
        this.adapter = arrayAdapter;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Filter.filter works asynchronously, and the adapter's list updates when filtering
        // completes.
        this.adapter.getFilter().filter(charSequence);
    }
}
