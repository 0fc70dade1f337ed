package app.reset;

import pro.wicreset.android.MainActivity;
import pro.wicreset.android.R;

// Combined class — selected by 'kind' field
public final class ViewRefreshTask implements Runnable {

    // kind used to differentiate behavior
    public final int kind;

    // the activity (kind 0) or the resolve listener (other kinds)
    public final Object target;

    // generation token used to skip stale async updates
    public final int token;

    /**
     * Kind 0 expects a MainActivity target and other kinds an NsdResolveListener. A wrong type
     * fails with ClassCastException in run().
     */
    public ViewRefreshTask(Object target, int token, int kind) {
        this.kind = kind;
        this.target = target;
        this.token = token;
    }

    @Override
    public final void run() {
        switch (this.kind) {

            // ------------------- KIND = 0 --------------------
            case 0:
                MainActivity activity = (MainActivity) target;
                // only update if discovery token is still latest
                if (token == activity.discoveryGeneration) {
                    // Discovery stops for the latest generation even when the toast is suppressed
                    // by a running operation.
                    activity.stopDiscovery();

                    // show toast only if operation not running
                    if (!activity.operationRunning) {
                        // decide text based on discovered devices
                        int toastVal;
                        if (activity.discoveredNames.isEmpty()) {
                            toastVal = R.string.devices_empty;
                        } else {
                            toastVal = R.string.select_printer;
                        }
                        activity.showToast(toastVal);
                    }
                }

                break;

            // ------------------- OTHER KINDS --------------------
            default:
                NsdResolveListener listener = (NsdResolveListener) target;
                // only if token = current generation
                if (token == listener.activity.discoveryGeneration) {
                    // A stale listener leaves nsdResolving untouched, so only the current
                    // generation's callback moves on to the next service.
                    listener.activity.nsdResolving = false;
                    MainActivity.resolveNextService(listener.activity);
                }
                break;
        }
    }
}
