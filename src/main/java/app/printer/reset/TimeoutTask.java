package app.printer.reset;

import java.io.IOException;
import java.net.Socket;

/**
 * Closes a printer socket whose transfer ran out of time, which ends any blocked write on it.
 */
public final class TimeoutTask implements Runnable {
    public final int kind;
    public final Socket socket;

    public TimeoutTask(int kind, Socket socket) {
        this.kind = kind;
        this.socket = socket;
    }

    @Override
    public final void run() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }
}
