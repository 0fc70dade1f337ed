package app.reset;

import pro.wicreset.android.MainActivity;

/**
 * Shows why a purchase token could not be verified. A transient failure tries the token again a
 * minute later; the token itself stays stored either way.
 */
public final class VerifyErrorTask implements Runnable {
    public final MainActivity activity;
    public final String token;
    public final Exception error;
    public final boolean transientError;

    public VerifyErrorTask(MainActivity activity, String token, Exception error, boolean transientError) {
        this.activity = activity;
        this.token = token;
        this.error = error;
        this.transientError = transientError;
    }

    @Override
    public final void run() {
        if (activity.destroyed) {
            return;
        }
        activity.showError(error);
        if (transientError) {
            activity.uiHandler.postDelayed(new MainTask(activity, token, 2), 60000L);
        }
    }
}
