package transport;

import java.util.logging.Logger;

/**
 * Event dispatcher: registry finds the backend by name, scheduler schedules the mapped event.
 */
public final class EventDispatcher {
    public static final Logger logger = Logger.getLogger("TransportDispatcher");
    public final BackendRegistry registry;
    public final Scheduler scheduler;

    public EventDispatcher(BackendRegistry registry, Scheduler scheduler) {
        this.registry = registry;
        this.scheduler = scheduler;
    }
}
