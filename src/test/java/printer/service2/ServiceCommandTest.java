/*
 * Tests ServiceCommand construction against a ServiceProfile and an expected action name, plus
 * close and execute. command builds a valid JSON command and overrides one key, so each refusal
 * case differs from an accepted one by a single field. clear_errors commands carry a write width,
 * register addresses and a keyword, while packet actions carry a port and a list of base64 packets
 * each with a SHA-256.
 */
package printer.service2;

import static org.junit.Assert.*;
import static printer.service2.TestData.*;

import app.printer.reset.CounterReader;

import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ServiceCommandTest {
    static final byte[] PACKET = {0x1b, 0x40, 0x0a};

    /**
     * The hash is taken over hashed rather than the decoded base64, so callers can make the two
     * disagree.
     */
    static JSONArray packets(int count, String base64, byte[] hashed) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < count; i++) {
            list.put(new JSONObject().put("base64", base64).put("sha256", Hashes.sha256Hex(hashed)));
        }
        return list;
    }

    static JSONArray packets(int count) throws Exception {
        return packets(count, Base64.getEncoder().encodeToString(PACKET), PACKET);
    }

    /** A valid command for action, with key set to value. */
    static JSONObject command(String action, String key, Object value) throws Exception {
        // layout fills the shared fields from TestData before the action-specific ones are added.
        JSONObject o = layout(new JSONObject()).put("schema", "wicreset.android-service.action.v1")
                .put("action", action).put("revision", REV).put("profile_id", "P1")
                .put("printer_model", "FAKE P-100 series").put("printer_serial", "SN1234");
        // clear_errors takes write_width, addresses and keyword; every other action gets port 9100
        // and one packet instead.
        o = action.equals("clear_errors") ? o.put("write_width", 2).put("addresses", new JSONArray("[66,64,65]"))
                .put("keyword", new JSONArray("[1,2,3,4,5,6,7,8]")) : o.put("port", 9100).put("packets", packets(1));
        // The unknown key "x" works as a no-op edit, since commands carrying it are accepted.
        return o.put(key, value);
    }

    static void refused(JSONObject json, ServiceProfile profile, String expected) {
        fails("service_profile_invalid", () -> new ServiceCommand(json, profile, expected));
    }

    @Test
    public void clearErrorsCommandIsAcceptedAndCloseZeroesIt() throws Exception {
        ServiceProfile profile = serviceProfile(service());
        // The expected action must equal the command's own action.
        ServiceCommand c = new ServiceCommand(command("clear_errors", "x", 0), profile, "clear_errors");
        int[] keyword = c.keyword;
        int[] addresses = c.addresses;
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6, 7, 8}, keyword);
        assertArrayEquals(new int[]{66, 64, 65}, addresses);
        // close overwrites the arrays in place, so the references captured before closing now read
        // as zeros.
        c.close();
        assertTrue(c.closed);
        assertArrayEquals(new int[8], keyword);
        assertArrayEquals(new int[3], addresses);
        // An empty keyword is accepted, while seven entries are refused below, so length 0 and 8
        // pass and 7 does not.
        c = new ServiceCommand(command("clear_errors", "keyword", new JSONArray()), profile, "clear_errors");
        assertEquals(0, c.keyword.length);
    }

    @Test
    public void clearErrorsCommandMustMatchProfileAndRegisters() throws Exception {
        ServiceProfile profile = serviceProfile(service());
        refused(command("clear_errors", "x", 0), profile, "nozzle");
        // addresses must be exactly the profile's register set 64, 65 and 66 in any order: one
        // missing, a duplicate or a foreign address is refused, as are port and packets on a
        // clear_errors command.
        Object[][] edits = {{"schema", "other"}, {"revision", "b".repeat(64)}, {"profile_id", "P2"},
                {"printer_model", "Fake P-200"}, {"printer_serial", "SN1235"}, {"lower", 0},
                {"write_width", 3}, {"keyword", new JSONArray("[1,2,3,4,5,6,7]")},
                {"keyword", new JSONArray("[1,2,3,4,5,6,7,256]")}, {"addresses", new JSONArray("[64,65]")},
                {"addresses", new JSONArray("[64,65,66,66]")}, {"addresses", new JSONArray("[64,65,66,32]")},
                {"addresses", new JSONArray("[64,65,66,256]")}, {"port", 9100}, {"packets", new JSONArray()}};
        for (Object[] edit : edits) refused(command("clear_errors", (String) edit[0], edit[1]), profile, "clear_errors");
        // With clearErrors off in the profile, even an otherwise valid clear_errors command is
        // refused.
        profile.clearErrors = false;
        refused(command("clear_errors", "x", 0), profile, "clear_errors");
    }

    @Test
    public void packetCommandIsAcceptedAndCloseZeroesPackets() throws Exception {
        ServiceCommand c = new ServiceCommand(command("nozzle", "packets", packets(8)),
                serviceProfile(service()), "nozzle");
        // Kept before close so the test can show that close zeroes the byte array itself, not just
        // the list.
        byte[] first = c.packets.get(0);
        assertEquals(8, c.packets.size());
        assertArrayEquals(PACKET, first);
        c.close();
        assertTrue(c.packets.isEmpty());
        assertArrayEquals(new byte[PACKET.length], first);
    }

    @Test
    public void packetCommandNeedsPrintPortAndVerifiedCanonicalPackets() throws Exception {
        ServiceProfile profile = serviceProfile(service());
        // Packet commands need port 9100, between 1 and 8 packets, padded canonical base64, a hash
        // matching the decoded bytes and a non-empty packet, and must not carry clear_errors
        // fields.
        Object[][] edits = {{"port", 9101}, {"packets", new JSONArray()}, {"packets", packets(9)},
                {"packets", packets(1, "AQI", new byte[]{1, 2})}, {"packets", packets(1, "AQI=", PACKET)},
                {"packets", packets(1, "", new byte[0])}, {"keyword", new JSONArray()},
                {"addresses", new JSONArray()}, {"write_width", 2}};
        for (Object[] edit : edits) refused(command("nozzle", (String) edit[0], edit[1]), profile, "nozzle");
        // clean:2 is not among the actions this profile offers.
        refused(command("clean:2", "x", 0), profile, "clean:2");
    }

    @Test
    public void executeRunsOnceAndNeverAfterClose() throws Exception {
        ServiceProfile profile = serviceProfile(service());
        CounterReader noPrinter = new CounterReader(6, null);
        ServiceCommand used = new ServiceCommand(command("nozzle", "x", 0), profile, "nozzle");
        try {
            used.execute(noPrinter, null, null);
            fail();
        } catch (Exception expected) {
            // no printer behind the reader
        }
        // executed is set even though the run failed, so a failed command cannot be run a second
        // time.
        assertTrue(used.executed);
        fails("service_profile_invalid", () -> used.execute(noPrinter, null, null));
        ServiceCommand closed = new ServiceCommand(command("nozzle", "x", 0), profile, "nozzle");
        closed.close();
        // A closed command refuses to execute and stays marked as not executed.
        fails("service_profile_invalid", () -> closed.execute(noPrinter, null, null));
        assertFalse(closed.executed);
    }
}
