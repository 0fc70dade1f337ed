package transport;

/**
 * A transport backend, as kept in the backend registry.
 */
public abstract class TransportBackend {
}
