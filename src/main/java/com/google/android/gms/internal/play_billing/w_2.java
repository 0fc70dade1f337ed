package com.google.android.gms.internal.play_billing;

import java.io.IOException;

/**
 * A malformed reply. code tells the failing step; 2 is a reply that does not parse.
 */
public final class w_2 extends IOException {
    public final int code;

    public w_2(int code) {
        super("EE_" + code);
        this.code = code;
    }
}
