package androidx.activity;

import java.nio.charset.StandardCharsets;

import printer.service2.Hashes;
import printer.service2.ProfileUtils;

/**
 * A pair of parts. As the service journal, c is the SharedPreferences and d the HashMap of
 * per-device long[5] records; as a counter layout, c is the ServiceCounter list and d the set of
 * register addresses they read.
 */
public final class f_2 {
    public final Object c;
    public final Object d;

    public f_2(Object c, Object d) {
        this.c = c;
        this.d = d;
    }

    // Device key: the same printer gives the same key whatever the spelling of its model name.
    public static String h(String model, String serial) {
        return Hashes.sha256Hex((ProfileUtils.normalizeModelName(model) + "\n" + serial)
                .getBytes(StandardCharsets.UTF_8));
    }
}
