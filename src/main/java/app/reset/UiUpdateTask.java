package app.reset;

import java.util.logging.Logger;

import printer.service2.StatusReply;
import pro.wicreset.android.MainActivity;

 /**
  * Runnable with two kinds. Kind 0 sets the status text and its color on the activity, and kind 1
  * hands an event to a named transport backend.
  */
 public final class UiUpdateTask implements Runnable {
    public final Object owner;

    public final Object arg;

    public final Object extra;

    public final int kind;

    @Override
    public final void run() {
        switch (this.kind) {
            // -------------------- kind = 0: status text update --------------------
            case 0:
                MainActivity activity = (MainActivity) this.owner;
                String message = (String) this.arg;
                StatusReply status = (StatusReply) this.extra;
                // Nothing is touched once the activity is destroyed, so a late post after teardown
                // is harmless.
                if (!activity.destroyed) {
                    activity.statusText.setText(message);
                    // color select
                    int color;
                    // Precedence is isError() first, then isReady(), then a "B" state type. Any other state
                    // gets the muted color.
                    if (status.isError()) {
                        color = activity.errorColor;
                    } else if (status.isReady()) {
                        color = activity.okColor;
                    } else {
                        if (status.stateType.equals("B")) {
                            color = activity.highlightColor;
                        } else {
                            color = activity.mutedTextColor;
                        }
                    }
                    activity.statusText.setTextColor(color);
                }
                return;

            // -------------------- kind = 1: hand an event to its transport backend --------------------
            default:
                z.a_2 dispatcher = (z.a_2) this.owner;
                u.j_2 context = (u.j_2) this.arg;
                String backendName = context.a;
                u.i_2 event = (u.i_2) this.extra;
                dispatcher.getClass();
                Logger logger = z.a_2.f;

                // Any Exception from lookup or scheduling is logged and swallowed, so run() does
                // not throw for these.
                try {
                    v.e_2 backend = dispatcher.c.a(backendName);
                    // An unregistered backend name only logs a warning, and the event is not
                    // scheduled.
                    if (backend == null) {
                        String errorMessage =
                                "Transport backend '" + backendName + "' is not registered";
                        logger.warning(errorMessage);
                        new IllegalArgumentException(errorMessage);
                    } else {
                        s.c_2 factory = (s.c_2) backend;
                        u.i_2 mapped = factory.a(event);
                        c0.c_2 scheduler = dispatcher.e;
                        b0.g_2 scheduled = new b0.g_2(
                                dispatcher,
                                context,
                                mapped
                        );
                        b0.j_2 executor = (b0.j_2) scheduler;
                        executor.f(scheduled);
                    }
                } catch (Exception ex) {
                    logger.warning("Error scheduling event " + ex.getMessage());
                }
        }
    }

    /**
     * Always kind 1.
     */
    public UiUpdateTask(z.a_2 owner, u.j_2 arg, u.q_2 record, u.i_2 extra) {
        this.kind = 1;
        this.owner = owner;
        this.arg = arg;
        this.extra = extra;
    }

    public UiUpdateTask(MainActivity activity, String message, StatusReply status) {
        this.kind = 0;
        this.owner = activity;
        this.arg = message;
        this.extra = status;
    }
}
