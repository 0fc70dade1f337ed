package transport;

/**
 * One piece of scheduled work: the dispatcher, the event's destination and the mapped event.
 */
public final class ScheduledWork {
    public final EventDispatcher dispatcher;
    public final EventDestination destination;
    public final Event event;

    public ScheduledWork(EventDispatcher dispatcher, EventDestination destination, Event event) {
        this.dispatcher = dispatcher;
        this.destination = destination;
        this.event = event;
    }
}
