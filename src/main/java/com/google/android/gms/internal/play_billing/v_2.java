package com.google.android.gms.internal.play_billing;

import java.util.Collections;

/**
 * Printer status from one status reply: the state code, the error code (-1 when none was sent),
 * the state type c ("I" idle, "B" busy, "E" error, "U" unknown) and the ink levels d.
 */
public final class v_2 {
    public final int state;
    public final int error;
    public final Object c;
    public Object d = Collections.EMPTY_LIST;

    public v_2(int state, int error, String stateType) {
        this.state = state;
        this.error = error;
        this.c = stateType;
    }

    // In error.
    public final boolean a() {
        return "E".equals(c);
    }

    // Ready for a service command.
    public final boolean b() {
        return "I".equals(c);
    }
}
