/*
 * Reads one history entry from JSON: an event type from a fixed set of six and one to four
 * register addresses, each checked against the given printer profile.
 */
package printer.service2;

import static printer.service2.ServiceProfile.readIntArray;
import static printer.service2.ServiceProfile.require;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class HistoryEntry {
    public final String eventType;
    public final int[] registers;

    public HistoryEntry(JSONObject value, PrinterProfile profile) throws IOException, JSONException {
        eventType = value.getString("type");
        require(Arrays.asList("PRINTER", "SCANNER", "GENERAL",
                "BATTERY", "CARTRIDGE", "MAINTENANCE").contains(eventType));
        // Each address must be a whole number from 0 to 65535; fewer than one or more than four
        // addresses fail.
        registers = readIntArray(value.getJSONArray("registers"), 1, 4, 0xFFFF);
        for (int register : registers) profile.checkAddress(register, profile.readLength);
    }
}
