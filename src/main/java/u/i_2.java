package u;

/**
 * One event: a is its name, b the backend that took it (null until a backend maps it).
 */
public final class i_2 {
    public final String a;
    public final String b;

    public i_2(String name, String backend) {
        this.a = name;
        this.b = backend;
    }
}
