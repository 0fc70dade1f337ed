/*
 * Sends a command string and returns the raw response bytes.
 */
package printer.service2;

import java.io.IOException;

public interface DataFetcher {
    byte[] fetch(String command, boolean isPrintCommands) throws IOException;
}
