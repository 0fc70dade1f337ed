package z;

import java.util.logging.Logger;

/**
 * Event dispatcher: c finds the backend by name, e schedules the mapped event.
 */
public final class a_2 {
    public static final Logger f = Logger.getLogger("TransportDispatcher");
    public final BackendRegistry c;
    public final c0.c_2 e;

    public a_2(BackendRegistry registry, c0.c_2 scheduler) {
        this.c = registry;
        this.e = scheduler;
    }
}
