/*
 * Handles dialog button clicks, choosing the behaviour from the mode fixed at construction. Mode 0
 * opens the browser update page unless an operation is running or the activity is gone. Mode 1
 * builds and shows a supported-models dialog and hands loading of its list to the activity's
 * single worker. Any other mode starts a secure operation with the key the user has typed.
 */
package app.reset;

import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import tasks.StepRunnable;
import app.printer.reset.NetworkTarget;
import pro.wicreset.android.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
	public final int mode;

	public final MainActivity activity;
	public DialogClickListener(MainActivity activity, int mode) {
		super();
		this.mode = mode;
		this.activity = activity;
	}

    public DialogClickListener(MainActivity activity, ProfileException updateException) {
	    super();
	    // This constructor always selects mode 0, the update branch.
	    this.mode = 0;
	    this.activity = activity;
    }

	@Override
	public void onClick(DialogInterface _dialog, int which) {
		switch (this.mode) {
			case 0: {
				// While another operation runs, or after the activity is destroyed, the click does
				// nothing.
				if (activity.operationRunning || activity.destroyed) {
					return;
				}

				try {
						activity.openBrowserUpdate();
				} catch (Exception ignored) {
					// A failure to open the update page becomes a toast and is not rethrown.
					activity.showToast(pro.wicreset.android.R.string.update_failed);
				}
				break;
			}
			case 1: {
				var layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setPadding(activity.dp(16), 0, activity.dp(16), 0);
				var search = activity.addInputField(layout, activity.getString(pro.wicreset.android.R.string.model_search));
				// The search field starts disabled and is enabled only by the loader once the
				// model list is bound.
				search.setEnabled(false);
				search.setSaveEnabled(false);
				var progress = new ProgressBar(activity);
				layout.addView(progress);
				var pleaseWait = activity.addTextView(layout, activity.getString(pro.wicreset.android.R.string.please_wait), 14, activity.mutedTextColor, false);
				var list = new ListView(activity);
				// A width of -1 means match parent; the list height is fixed at 350 dp.
				layout.addView(list, new LinearLayout.LayoutParams(-1, activity.dp(350)));
				var dialog = new android.app.AlertDialog.Builder(activity).setTitle(activity.getString(pro.wicreset.android.R.string.supported_models)).setView(layout).setPositiveButton(activity.getString(pro.wicreset.android.R.string.close), null).create();
				dialog.show();
				// The dialog is shown before the task is queued, so the progress bar and wait text
				// are visible while loading. The task receives every view it must later fill or
				// hide.
				activity.singleWorker.execute(new app.reset.DialogTask(activity, dialog, progress, pleaseWait, search, list));
				break;
			}
			default: {
				final var activity = this.activity;
				final var key = activity.keyInput.getText().toString();
				// This branch covers every mode other than 0 and 1, for example 2. The key is read
				// at click time, so later edits to the field are not seen.
				activity.runSecureOperation(new NetworkTarget(activity, key, 3), new StepRunnable(1), true);
				break;
			}
		}
	}
}
