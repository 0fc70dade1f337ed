/*
 * Runnable that does nothing once the activity is destroyed. Kind 1 treats result as a
 * host-to-name map and relabels the matching rows. Any other kind treats result as a
 * ProfileException: it stores its url as the update link and shows a dialog whose positive button
 * gets a DialogClickListener holding that exception.
 */
package app.printer.reset;

import android.app.AlertDialog;
import android.widget.RadioButton;

import java.util.Map;

import app.reset.DialogClickListener;
import app.reset.ProfileException;
import pro.wicreset.android.MainActivity;
import pro.wicreset.android.R;

/**
 * Kind 1 labels the found printers' rows with the model names they reported. Kind 2 announces an
 * update and offers to open it.
 */
public final class ResultTask implements Runnable {
    public final MainActivity activity;
    public final Object result;
    public final int kind;

    public ResultTask(MainActivity activity, Object result, int kind) {
        this.activity = activity;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (activity.destroyed) {
            return;
        }
        if (kind == 1) {
            Map<String, String> names = (Map<String, String>) result;
            for (Object item : activity.radioButtons) {
                RadioButton row = (RadioButton) item;
                // A row whose host has no reported name keeps its current label.
                String name = names.get((String) row.getTag());
                if (name != null) {
                    row.setText(name + " (" + row.getTag() + ")");
                }
            }
            return;
        }
        ProfileException update = (ProfileException) result;
        // A missing "url" keeps the link already stored.
        activity.updateUrl = update.update.optString("url", activity.updateUrl);
        new AlertDialog.Builder(activity).setMessage("Dostępna jest nowa wersja aplikacji.")
                .setPositiveButton("Pobierz", new DialogClickListener(activity, update))
                .setNegativeButton(activity.getString(R.string.close), null).show();
    }
}
