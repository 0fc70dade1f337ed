// Stands in for nothing: lets a stand-in started in one Robolectric sandbox (own class loader, own
// statics) stop a copy of itself that another sandbox of the same JVM left holding the port. Each
// running stand-in keeps one named daemon thread; interrupting that thread stops the stand-in.
package stubs;

final class Keeper {
    private Keeper() {
    }

    /** Stops any stand-in of this name that another class loader started, and waits for it. */
    static void takeOver(String name) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (name.equals(thread.getName()) && thread.isAlive() && !stop(thread)) {
                return;
            }
        }
    }

    /** Interrupts a keeper thread and waits for its stand-in to stop; false if this wait was interrupted. */
    static boolean stop(Thread thread) {
        thread.interrupt();
        try {
            thread.join(5000);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Starts the named keeper thread; it runs onStop once it is interrupted. */
    static Thread keep(String name, Runnable onStop) {
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException stopped) {
                onStop.run();
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
