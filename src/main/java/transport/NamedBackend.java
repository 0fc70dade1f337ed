package transport;

/**
 * A backend that takes events under its own name.
 */
public final class NamedBackend extends TransportBackend {
    public final String name;

    public NamedBackend(String name) {
        this.name = name;
    }

    // Maps an event to this backend.
    public final Event map(Event event) {
        return new Event(event.name, name);
    }
}
