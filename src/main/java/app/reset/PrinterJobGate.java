package app.reset;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Held while the printer's info counters are read, so two reads never overlap.
 */
public final class PrinterJobGate {
    public static final ReentrantLock jobLock = new ReentrantLock();
}
