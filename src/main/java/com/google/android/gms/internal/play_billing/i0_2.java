package com.google.android.gms.internal.play_billing;

/**
 * Text helpers for codes in messages.
 */
public final class i0_2 {
    public static String c(String prefix, int code) {
        return prefix + code;
    }

    public static String d(int code) {
        return Integer.toString(code);
    }
}
