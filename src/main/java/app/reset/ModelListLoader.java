/*
 * Fills the supported-models dialog once its list is ready. It hides the progress bar and wait
 * message, enables search, binds the models to a simple list adapter and connects the search field
 * to filter that adapter. It is meant to run on the UI thread, since it changes views directly.
 */
package app.reset;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import pro.wicreset.android.MainActivity;

public final class ModelListLoader implements Runnable {
	
	public final ArrayList models;
	public final EditText searchField;
	public final ListView listView;
	public final AlertDialog dialog;
	public final ProgressBar progressBar;
	public final TextView messageView;

	public final MainActivity activity;
	public ModelListLoader(MainActivity activity, AlertDialog dialog, ProgressBar progressBar, TextView messageView, EditText search, ArrayList models, ListView list) {
		super();
		this.activity = activity;
		this.dialog = dialog;
		this.progressBar = progressBar;
		this.messageView = messageView;
		this.searchField = search;
		this.models = models;
		this.listView = list;
	}
	
	@Override
	public void run() {
		var activity = this.activity;
		var models = this.models;
		var dialog = this.dialog;
		var listView = this.listView;
		var progressBar = this.progressBar;
		var text = this.messageView;
		var searchField = this.searchField;
		// If the activity was destroyed or the dialog already closed, the loaded list is dropped
		// and the views are left unchanged.
		if (!activity.destroyed && dialog.isShowing()) {
			progressBar.setVisibility(View.GONE);
			text.setVisibility(View.GONE);
			searchField.setEnabled(true);
			ArrayAdapter<Object> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, models);
			listView.setAdapter(adapter);
			// The filter watcher is attached only here, after the adapter exists, so typing always
			// filters the loaded list.
			searchField.addTextChangedListener(new FilterTextWatcher(adapter));
		}
	}
}
