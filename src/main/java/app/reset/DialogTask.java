/*
 * Runnable with two modes set by the constructor used. Mode 0 calls activity.fetchModelList and
 * posts to activity.uiHandler either a ModelListLoader carrying the list or a mode-1 DialogTask
 * carrying the exception. Mode 1 shows a localized error in the dialog and hides its progress bar
 * and list. The same fields serve both modes, with payload holding the EditText in mode 0 and the
 * exception in mode 1.
 */
package app.reset;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import pro.wicreset.android.R;

public final class DialogTask implements Runnable {

    // <editor-fold defaultstate="collapsed" desc="Fields">
    public final Object payload;

    public final TextView message;


    public final AlertDialog dialog;
    public final pro.wicreset.android.MainActivity activity;
    public final ProgressBar progressBar;
    public final ListView listView;
    /**
     * Selects the run branch: 0 loads models, any other value shows an error.
     */
    public final int kind;

    // </editor-fold>

    /** List models loader */

    public DialogTask(pro.wicreset.android.MainActivity activity,AlertDialog dialog,ProgressBar progressBar,TextView message,android.widget.EditText editText,ListView listView) {
        this.kind = 0;
        this.activity = activity;
        this.dialog = dialog;
        this.progressBar = progressBar;
        this.message = message;
        this.payload = editText;
        this.listView = listView;
    }

    /**
     * Error-mode constructor; it is created by mode 0 when fetching fails and run on the UI
     * handler.
     */
    public DialogTask(pro.wicreset.android.MainActivity activity,AlertDialog dialog,ProgressBar progressBar,Exception error,TextView message,ListView listView) {
        this.kind = 1;
        this.activity = activity;
        this.dialog = dialog;
        this.progressBar = progressBar;
        this.payload = error;
        this.message = message;
        this.listView = listView;
    }

    @Override
    public final void run() {
        // <editor-fold defaultstate="collapsed" desc="Run body">
        switch (kind)
        {
            case 0:
            {
                pro.wicreset.android.MainActivity activity = this.activity;
                AlertDialog dialog = this.dialog;
                ProgressBar progressBar = this.progressBar;
                TextView message = this.message;
                android.widget.EditText editText = (android.widget.EditText) this.payload;
                ListView listView = this.listView;

                android.os.Handler handler = activity.uiHandler;
                try {
                    java.util.ArrayList<String> models = activity.fetchModelList();
                    // Both outcomes go through the same handler, so the dialog is updated by
                    // posted tasks and not by this method.
                    handler.post(new ModelListLoader(activity,dialog,progressBar,message,editText,models,listView));
                } catch (Exception e) {
                    handler.post(new DialogTask(activity,dialog,progressBar,e,message,listView));
                }
                return;
            }

            default: {
                pro.wicreset.android.MainActivity activity = this.activity;
                Dialog dialog = this.dialog;
                View progressBar = this.progressBar;
                Exception e = (Exception)this.payload;
                TextView message = this.message;
                View listView = this.listView;

                // The UI is left alone when the activity is destroyed or the dialog is already
                // dismissed.
                if (!activity.destroyed && dialog.isShowing()) {
                  progressBar.setVisibility(View.GONE);
                  // A server rejection is identified by its error code, anything else by its
                  // message; a null message becomes "" before lookup, and a lookup result of 0
                  // falls back to generic_error.
                  String error = (e instanceof ServerRejectException)
                      ? ((ServerRejectException)e).errorCode
                      : e.getMessage();
                  int errorRes = pro.wicreset.android.MainActivity.securityErrorString(error == null ? "" : error);
                  message.setText(activity.getString(errorRes != 0 ? errorRes : R.string.generic_error));
                  listView.setVisibility(View.GONE);
                }
            }
        }// </editor-fold>
    }
}
