package transport;

import java.util.ArrayList;

/**
 * The scheduler: keeps the work it is given, in order.
 */
public final class WorkQueue extends Scheduler {
    public final ArrayList<ScheduledWork> work = new ArrayList<>();

    public final synchronized void schedule(ScheduledWork work) {
        this.work.add(work);
    }
}
