package app.reset;

import java.util.Collections;
import java.util.List;

public final class PurchaseSnapshot {

    public final List items;
    public final List extras;
    public final long createdAt;

    public final boolean restored;

    public PurchaseSnapshot(List list, com.google.android.gms.internal.play_billing.v_2 source, boolean z) {
        this.items = list;
        // A null source gives an empty list, so extras is never null. createdAt is wall-clock
        // milliseconds.
        this.extras = source == null ? Collections.EMPTY_LIST : (List) source.d;
        this.createdAt = System.currentTimeMillis();
        this.restored = z;
    }
}
