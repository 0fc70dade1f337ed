package z;

import java.util.HashMap;

/**
 * Transport backends by name.
 */
public final class BackendRegistry {
    public final HashMap<String, v.e_2> backends = new HashMap<>();

    public final v.e_2 a(String name) {
        return backends.get(name);
    }
}
