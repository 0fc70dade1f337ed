package transport;

/**
 * One event: its name and the backend that took it (null until a backend maps it).
 */
public final class Event {
    public final String name;
    public final String backend;

    public Event(String name, String backend) {
        this.name = name;
        this.backend = backend;
    }
}
