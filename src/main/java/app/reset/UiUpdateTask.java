package app.reset;

import java.util.logging.Logger;

import printer.service2.StatusReply;
import pro.wicreset.android.MainActivity;
import transport.Event;
import transport.EventDestination;
import transport.EventDispatcher;
import transport.NamedBackend;
import transport.ScheduleCallback;
import transport.ScheduledWork;
import transport.Scheduler;
import transport.TransportBackend;
import transport.WorkQueue;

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
                EventDispatcher dispatcher = (EventDispatcher) this.owner;
                EventDestination destination = (EventDestination) this.arg;
                String backendName = destination.backendName;
                Event event = (Event) this.extra;
                dispatcher.getClass();
                Logger logger = EventDispatcher.logger;

                // Any Exception from lookup or scheduling is logged and swallowed, so run() does
                // not throw for these.
                try {
                    TransportBackend backend = dispatcher.registry.get(backendName);
                    // An unregistered backend name only logs a warning, and the event is not
                    // scheduled.
                    if (backend == null) {
                        String errorMessage =
                                "Transport backend '" + backendName + "' is not registered";
                        logger.warning(errorMessage);
                    } else {
                        NamedBackend factory = (NamedBackend) backend;
                        Event mapped = factory.map(event);
                        Scheduler scheduler = dispatcher.scheduler;
                        ScheduledWork scheduled = new ScheduledWork(
                                dispatcher,
                                destination,
                                mapped
                        );
                        WorkQueue executor = (WorkQueue) scheduler;
                        executor.schedule(scheduled);
                    }
                } catch (Exception ex) {
                    logger.warning("Error scheduling event " + ex.getMessage());
                }
        }
    }

    /**
     * Always kind 1.
     */
    public UiUpdateTask(EventDispatcher owner, EventDestination arg, ScheduleCallback record, Event extra) {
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
