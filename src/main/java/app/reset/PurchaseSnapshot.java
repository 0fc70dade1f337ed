/*
 * Holder for a list, the ink levels taken from a status reply, the creation time and a restored
 * flag.
 */
package app.reset;

import java.util.Collections;
import java.util.List;

import printer.service2.StatusReply;

public final class PurchaseSnapshot {

    public final List items;
    public final List extras;
    public final long createdAt;

    public final boolean restored;

    public PurchaseSnapshot(List list, StatusReply source, boolean restored) {
        this.items = list;
        // Without a status reply, extras is the shared immutable empty list, so a null source
        // never leaves it null.
        this.extras = source == null ? Collections.EMPTY_LIST : source.inkLevels;
        // Wall-clock milliseconds at the moment of construction.
        this.createdAt = System.currentTimeMillis();
        this.restored = restored;
    }
}
