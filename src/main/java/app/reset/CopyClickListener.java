/*
 * Copies a fixed text to the system clipboard when a dialog button is clicked, then confirms the
 * copy with a short toast.
 */
package app.reset;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import pro.wicreset.android.MainActivity;

public final class CopyClickListener implements DialogInterface.OnClickListener {
	public final String text;
	
	public final MainActivity activity;
	public CopyClickListener(MainActivity activity, String text) {
		super();
		this.activity = activity;
		this.text = text;
	}

	@Override
	public void onClick(DialogInterface _dialog, int _which) {
		final var activity = this.activity;
		final ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip's label is the localized installation-number string, and its content is the
		// text given to the constructor.
		clipboardManager.setPrimaryClip(ClipData.newPlainText(activity.getString(pro.wicreset.android.R.string.installation_number), text));
		android.widget.Toast.makeText(activity, activity.getString(pro.wicreset.android.R.string.copied), android.widget.Toast.LENGTH_SHORT).show();
	}
}
