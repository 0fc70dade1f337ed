package printer.service2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.printer.reset.PrintJob;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.function.ThrowingRunnable;

/** Shared fixtures: one readable profile, a snapshot of it and a service profile bound to it. */
final class TestData {
    static final String REV = "a".repeat(64);
    static final String SOURCE = "epson.printer.dd4.standard";
    static final String PROFILE = "<p server-profile='P1'><service><readlen>2</readlen>"
            + "<factory>0x10 0x20</factory></service><memory><lower>0x10</lower><upper>0x1FF</upper>"
            + "</memory><serial>0x100 0x101 0x102 0x103 0x104 0x105</serial><waste><query>"
            + "<counter><min>100</min><max>300</max><entry>0x20 0x21</entry></counter>"
            + "<counter><max>50</max><entry>0x30<filter>0xA 1 3</filter></entry><entry>0x31</entry>"
            + "</counter></query></waste></p>";
    static final String STATUS = "{groups:{state:{name:'ST',code:1},error:{name:'ER',code:2},"
            + "level:{name:'IQ',code:15}},colors:[{code:0,name:'Black',type:'old'},"
            + "{code:1,name:'Cyan',type:'new'},{code:3,name:'Ink',type:'any'}],"
            + "states:{'4':'I','2':'B','3':'E'}}";

    static PrinterProfile profile(String xml) throws IOException {
        return new PrinterProfile(ProfileUtils.parseXmlDocument(xml));
    }

    static ValueSnapshot snapshot() throws IOException {
        PrintJob job = new PrintJob(ProfileUtils.parseXmlDocument(
                "<printer model='Fake P-100 Series' api-model='fp100' title='Fake P-100'/>"),
                profile(PROFILE));
        LinkedHashMap<Integer, Integer> regs = new LinkedHashMap<>();
        regs.put(0x20, 0x34);
        regs.put(0x21, 0x12);
        regs.put(0x30, 8);
        regs.put(0x31, 5);
        return new ValueSnapshot(job, "SN1234", regs);
    }

    /** Adds the fields ServiceProfile.checkProfileMatch compares with PROFILE. */
    static JSONObject layout(JSONObject o) throws JSONException {
        return o.put("source_class", SOURCE).put("read_width", 2).put("lower", 16)
                .put("upper", 511).put("factory", new JSONArray("[16,32]"));
    }

    static JSONObject service() throws JSONException {
        return layout(new JSONObject("{schema:'wicreset.android-service.read.v1',"
                + "printer_model:'fake p-100',printer_serial:'SN1234',profile_id:'P1',revision:'"
                + REV + "',status:" + STATUS + ",history:[{type:'PRINTER',registers:[64,65]},"
                + "{type:'SCANNER',registers:[65,66]}],actions:{nozzle:true,clear_errors:true,"
                + "cleaning:[{id:'clean:1',label:'normal'}]}}"));
    }

    static ServiceProfile serviceProfile(JSONObject json) throws Exception {
        return new ServiceProfile(json, snapshot());
    }

    static void fails(String message, ThrowingRunnable run) {
        assertEquals(message, assertThrows(IOException.class, run).getMessage());
    }

    private TestData() {
    }
}
