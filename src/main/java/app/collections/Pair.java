package app.collections;

import java.nio.charset.StandardCharsets;

import printer.service2.Hashes;
import printer.service2.ProfileUtils;

/**
 * A pair of parts. As the service journal, first is the SharedPreferences and second the HashMap
 * of per-device long[5] records; as a counter layout, first is the ServiceCounter list and second
 * the set of register addresses they read.
 */
public final class Pair {
    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    // Device key: the same printer gives the same key whatever the spelling of its model name.
    public static String deviceKey(String model, String serial) {
        return Hashes.sha256Hex((ProfileUtils.normalizeModelName(model) + "\n" + serial)
                .getBytes(StandardCharsets.UTF_8));
    }
}
