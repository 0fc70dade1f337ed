package app.reset;

import java.util.concurrent.Semaphore;

/**
 * Request throttle: at most the given number of requests run at once, later ones wait in order.
 */
public final class RequestThrottle extends Semaphore {
    public RequestThrottle(int permits) {
        super(permits, true);
    }
}
