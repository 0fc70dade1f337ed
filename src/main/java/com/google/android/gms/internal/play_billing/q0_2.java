package com.google.android.gms.internal.play_billing;

import android.os.Parcel;

/**
 * A parcel field that does not read back. The message names the position and size reached.
 */
public final class q0_2 extends RuntimeException {
    public q0_2(String message, Parcel parcel) {
        super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
    }
}
