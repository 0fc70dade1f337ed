package s;

import u.i_2;

/**
 * A backend that takes events under its own name.
 */
public final class c_2 extends v.e_2 {
    public final String name;

    public c_2(String name) {
        this.name = name;
    }

    // Maps an event to this backend.
    public final i_2 a(i_2 event) {
        return new i_2(event.a, name);
    }
}
