package androidx.lifecycle;

import java.util.concurrent.Semaphore;

/**
 * Request throttle: at most the given number of requests run at once, later ones wait in order.
 */
public final class r_2 extends Semaphore {
    public r_2(int permits) {
        super(permits, true);
    }
}
