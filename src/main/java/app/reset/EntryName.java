/*
 * Function that returns the name of each ZipEntry it is given.
 */
package app.reset;

import java.util.function.Function;
import java.util.zip.ZipEntry;

public final class EntryName implements Function<ZipEntry, String> {
    @Override
    public final String apply(ZipEntry entry) {
        return entry.getName();
    }
}
