/*
 * Looks up transport backends by name in a HashMap; an unknown name yields null.
 */
package transport;

import java.util.HashMap;

/**
 * Transport backends by name.
 */
public final class BackendRegistry {
    public final HashMap<String, TransportBackend> backends = new HashMap<>();

    public final TransportBackend get(String name) {
        return backends.get(name);
    }
}
