package app.reset;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import app.printer.reset.CounterReader;
import printer.service2.ProfileUtils;
import printer.service2.SnmpClient;
import pro.wicreset.android.MainActivity;

/**
 * Asks each printer found by the search for its model name.
 */
public final class PrinterNames {
    public final MainActivity activity;

    public PrinterNames(MainActivity activity) {
        this.activity = activity;
    }

    // Host to model name; a printer that does not answer is left out.
    public final HashMap<String, String> collectNames() {
        ArrayList<String> hosts;
        synchronized (activity.discoveredNames) {
            hosts = new ArrayList<>(activity.discoveredNames);
        }
        HashMap<String, String> names = new HashMap<>();
        for (String host : hosts) {
            try (SnmpClient client = new SnmpClient(InetAddress.getByName(host), new CounterReader(5, activity.discoveryNetwork))) {
                String name = new String(client.query(ProfileUtils.counterOids[0], false), StandardCharsets.UTF_8).trim();
                if (!name.isEmpty()) {
                    names.put(host, name);
                }
            } catch (Exception ignored) {
                // Not a printer that answers SNMP.
            }
        }
        return names;
    }
}
