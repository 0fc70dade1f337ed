package u;

/**
 * Where an event goes: a is the name of the transport backend.
 */
public final class j_2 {
    public final String a;

    public j_2(String backendName) {
        this.a = backendName;
    }
}
