package app.printer.reset;

import java.io.IOException;

import printer.service2.DataFetcher;
import printer.service2.SnmpClient;

/**
 * Kind 5 carries the Wi-Fi Network a printer socket binds to. Kind 6 wraps an open SnmpClient, and
 * fetch queries the printer through it.
 */
public final class CounterReader implements DataFetcher {
    public final int kind;
    public final Object network;
    public final Object client;

    public CounterReader(int kind, Object value) {
        this.kind = kind;
        this.network = kind == 5 ? value : null;
        this.client = kind == 6 ? value : null;
    }

    @Override
    public final byte[] fetch(String command, boolean isPrintCommands) throws IOException {
        return ((SnmpClient) client).query(command, isPrintCommands);
    }
}
