package transport;

/**
 * Where an event goes: the name of the transport backend.
 */
public final class EventDestination {
    public final String backendName;

    public EventDestination(String backendName) {
        this.backendName = backendName;
    }
}
