/*
 * Tests ServiceProfile validation against the expected printer and profile, and the PrinterStatus
 * and CleaningAction parsing it relies on, plus HistoryEntry. Most cases take TestData's valid
 * service or STATUS JSON, change one field or substring, and expect the service_profile_invalid
 * code. hasAction combines the profile's action flags, cleaning list and detail text.
 */
package printer.service2;

import static org.junit.Assert.*;
import static printer.service2.TestData.*;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ServiceProfileTest {

    static PrinterStatus status(String json) throws Exception {
        return new PrinterStatus(new JSONObject(json));
    }

    @Test
    public void matchingProfileIsAcceptedAndOffersItsActions() throws Exception {
        ServiceProfile p = serviceProfile(service());
        // The register set comes from the history entries, here 64, 65 and 66.
        assertEquals(List.of(64, 65, 66), List.copyOf(p.registerSet));
        assertTrue(p.hasAction("nozzle") && p.hasAction("clear_errors") && p.hasAction("clean:1"));
        assertFalse(p.hasAction("clean:2") || p.hasAction("colour"));
        // colour becomes available only once detail text is set.
        p.detailText = "ready";
        assertTrue(p.hasAction("colour"));

        // A null status is accepted together with a history on register 32 and every action off,
        // although null status or that history alone is refused in the next test.
        p = serviceProfile(service().put("status", JSONObject.NULL)
                .put("history", new JSONArray("[{type:'PRINTER',registers:[32]}]"))
                .put("actions", new JSONObject("{nozzle:false,clear_errors:false,cleaning:[]}")));
        p.detailText = "ready";
        // Without status data, detail text is not enough to offer colour.
        assertFalse(p.hasAction("colour"));
    }

    @Test
    public void mismatchedOrUnsafeProfilesAreRefused() throws Exception {
        // 65 history entries exceed the allowed count.
        JSONArray history65 = new JSONArray();
        for (int i = 0; i < 65; i++) history65.put(new JSONObject("{type:'PRINTER',registers:[64]}"));
        // Among the refusals are an upper-case revision, a read width of 1, an upper address of
        // 512, a duplicate cleaning id, four cleaning entries sharing one label, and any of the
        // keyword, addresses, packets, reset, profile_xml or xml fields.
        Object[][] edits = {{"schema", "other"}, {"printer_model", "Fake P-200"},
                {"printer_serial", "SN1235"}, {"profile_id", "P2"}, {"revision", REV.toUpperCase()},
                {"source_class", "other"}, {"read_width", 1}, {"upper", 512},
                {"factory", new JSONArray("[16,33]")}, {"status", JSONObject.NULL},
                {"history", new JSONArray()}, {"history", new JSONArray("[{type:'PRINTER',registers:[32]}]")},
                {"history", new JSONArray("[{type:'PRINTER',registers:[256]}]")}, {"history", history65},
                {"actions", new JSONObject("{nozzle:true,clear_errors:true,cleaning:[{id:'clean:1',"
                        + "label:'normal'},{id:'clean:1',label:'strong'}]}")},
                {"actions", new JSONObject("{nozzle:true,clear_errors:true,cleaning:[{id:'clean:1',label:"
                        + "'level'},{id:'clean:2',label:'level'},{id:'clean:3',label:'level'},{id:'clean:4',"
                        + "label:'level'}]}")},
                {"keyword", JSONObject.NULL}, {"addresses", 1}, {"packets", 1}, {"reset", 1},
                {"profile_xml", 1}, {"xml", 1}};
        for (Object[] edit : edits) {
            fails("service_profile_invalid", () -> serviceProfile(service().put((String) edit[0], edit[1])));
        }
    }

    @Test
    public void printerStatusBuildsColourAndStateMaps() throws Exception {
        // Adds colour code 0 with type 'any' and writes state key 2 as "002".
        PrinterStatus s = status(STATUS.replace("{code:1,", "{code:0,name:'K2',type:'any'},{code:1,")
                .replace("'2':'B'", "'002':'B'"));
        // The 'any' colour lands in both the old and new maps, while Cyan appears only in the new
        // one.
        assertEquals(Map.of(0, "K2", 3, "Ink"), s.oldColorNames);
        assertEquals(Map.of(0, "K2", 1, "Cyan", 3, "Ink"), s.newColorNames);
        // The zero-padded key "002" is read as state 2.
        assertEquals(Map.of(4, "I", 2, "B", 3, "E"), s.stateNames);
        // Without the level entry, levelName is empty and levelCode is −1.
        s = status(STATUS.replace(",level:{name:'IQ',code:15}", ""));
        assertEquals("", s.levelName);
        assertEquals(-1, s.levelCode);
    }

    @Test
    public void printerStatusRefusesBadNamesCodesAndTypes() {
        // Refusals include lower-case or duplicate field names, duplicate codes, codes above 255,
        // non-integer codes, a level code that clashes, an unknown colour type, a 65-character
        // name, an empty state map, keys above 255 or not numeric, and an unknown state type.
        String[][] edits = {{"name:'ST'", "name:'st'"},
                {"name:'ER'", "name:'ST'"}, {"code:2}", "code:1}"}, {"code:1}", "code:256}"},
                {"code:1}", "code:'1'}"}, {"code:1}", "code:1.5}"}, {"code:15}", "code:1}"},
                {"'IQ'", "'ER'"}, {"type:'old'", "type:'bad'"}, {"'Black'", "'" + "B".repeat(65) + "'"},
                {"'4':'I','2':'B','3':'E'", ""}, {"'4':'I'", "'256':'I'"}, {"'4':'I'", "'a':'I'"},
                {"'4':'I'", "'4':'X'"}};
        for (String[] edit : edits) {
            fails("service_profile_invalid", () -> status(STATUS.replace(edit[0], edit[1])));
        }
    }

    @Test
    public void cleaningActionsAndHistoryEntriesFollowTheirRules() throws Exception {
        // A 'cleaning:' id with a number is accepted, while 'clean:100' and the label 'weak' are
        // refused.
        assertEquals("cleaning:42", new CleaningAction(new JSONObject("{id:'cleaning:42',label:'gentle'}")).actionId);
        for (String bad : new String[]{"{id:'clean:100',label:'normal'}",
                "{id:'clean:1',label:'weak'}"}) {
            fails("service_profile_invalid", () -> new CleaningAction(new JSONObject(bad)));
        }
        PrinterProfile p = profile(PROFILE);
        // History registers must be 1–4 integers inside the profile range 0x10–0x1FF under type
        // PRINTER or MAINTENANCE; 511 passes, while 15, 65536, 16.5, five registers, none or type
        // OTHER throw.
        assertArrayEquals(new int[]{16, 17, 18, 511}, new HistoryEntry(
                new JSONObject("{type:'MAINTENANCE',registers:[16,17,18,511]}"), p).registers);
        for (String bad : new String[]{"{type:'OTHER',registers:[16]}", "{type:'PRINTER',registers:[]}",
                "{type:'PRINTER',registers:[16,17,18,19,20]}", "{type:'PRINTER',registers:[65536]}",
                "{type:'PRINTER',registers:[16.5]}", "{type:'PRINTER',registers:[15]}"}) {
            assertThrows(bad, IOException.class, () -> new HistoryEntry(new JSONObject(bad), p));
        }
    }
}
