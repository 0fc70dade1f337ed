/*
 * Consumer that adds each received String to a wrapped collection, with a mode flag so one class
 * can feed either an ArrayList or a HashSet.
 */
package app.reset;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.function.Consumer;

public final class CollectInto implements Consumer<Object> {
    public final int mode;
    public final AbstractCollection collection;

    public CollectInto(AbstractCollection collection, int mode) {
        this.mode = mode;
        this.collection = collection;
    }

    @Override
    public final void accept(Object obj) {
        // Mode 0 casts to ArrayList, which keeps order and duplicates; any other mode casts to
        // HashSet, which stores a repeated string once.
        switch (this.mode) {
            case 0:
                ((ArrayList<String>) this.collection).add((String) obj);
                return;
            default:
                ((HashSet<String>) this.collection).add((String) obj);
                return;
        }
    }
}
