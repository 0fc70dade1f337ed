/*
 * Handles a pick from a list of cleaning actions by passing the chosen action id and its label to
 * the activity for confirmation.
 */
package app.reset;

import android.content.DialogInterface;

import printer.service2.ServiceProfile;
import pro.wicreset.android.MainActivity;

public final class ProfileClickListener implements DialogInterface.OnClickListener {
	public final CharSequence[] labels;
	
	public final ServiceProfile profiles;
	public final MainActivity activity;
	public ProfileClickListener(MainActivity activity, ServiceProfile profiles, CharSequence[] labels) {
		super();
		this.activity = activity;
		this.profiles = profiles;
		this.labels = labels;
	}
	
	@Override
	public void onClick(DialogInterface _dialog, int which) {
		// The clicked index selects both the action from the profile and the label, so the two
		// sequences must have the same order and length.
		final String action = profiles.cleaningActions.get(which).actionId;
		final CharSequence label = labels[which];
		activity.confirmServiceCommand(action, label);
	}
}
