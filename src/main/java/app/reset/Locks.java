package app.reset;

import java.util.concurrent.locks.ReentrantLock;

/**
 * operationLock serialises printer operations; lock guards registration.
 */
public final class Locks {
    public static final ReentrantLock operationLock = new ReentrantLock();
    public static final ReentrantLock lock = new ReentrantLock();

    // Wakes threads that wait on Locks.class for the operation lock to come free.
    public static void onUnlocked() {
        synchronized (Locks.class) {
            Locks.class.notifyAll();
        }
    }
}
