/*
 * Tests PrinterContext by building a valid context JSON with at most one field changed and
 * constructing it against the expected model "Fake P-100" and serial "SN1234". The boolean passed
 * to the constructor decides whether a past expiry is refused at once or only later by
 * requireNotExpired. The tests cover a round trip through toJson, field validation codes, expiry
 * handling, printer and profile matching, and handing tokens from one context to another.
 */
package printer.service2;

import static org.junit.Assert.*;
import static printer.service2.TestData.fails;

import java.io.IOException;
import java.time.Instant;

import org.json.JSONObject;
import org.junit.Test;

public class PrinterContextTest {
    /**
     * 64 lower-case hex characters, which is what profile_sha256 must be: the upper-case form of
     * the same string is refused in badContextsAreRefused.
     */
    static final String SHA = "0123456789abcdef".repeat(4);

    /** A context for "Fake P-100"/"SN1234" expiring in the given seconds, with key set to value. */
    static JSONObject json(long expiresIn, String key, Object value) throws Exception {
        // schema and manufacturer must match exactly, since "other" and "EPSON" are both refused.
        JSONObject o = new JSONObject().put("schema", "wicreset.printer-context.v1").put("manufacturer", "Epson")
                .put("context_id", "ctx-1").put("printer_model", "Fake P-100").put("printer_serial", "SN1234")
                .put("profile_id", "P1").put("profile_sha256", SHA)
                .put("expires_at", Instant.now().plusSeconds(expiresIn).toString());
        // A null value returns the base object unchanged, so callers that pass an empty key with
        // null never add a blank field.
        return value == null ? o : o.put(key, value);
    }

    static PrinterContext context(JSONObject json, boolean enforce) throws IOException {
        // The expected model and serial are the same ones the JSON carries, so a context only
        // fails here because of the single edited field.
        return new PrinterContext(json, "Fake P-100", "SN1234", enforce);
    }

    @Test
    public void validContextSurvivesToJsonRoundTrip() throws Exception {
        // 1800 seconds ahead is accepted while 1900 is refused below, so the allowed expiry window
        // ends between 30 and about 32 minutes ahead.
        PrinterContext c = context(json(1800, "", null), true);
        JSONObject out = c.toJson();
        // Instant.now() carries fractions of a second, yet toJson must write the time ending in
        // whole seconds and "Z"; the next check then needs the stored expiry to survive that
        // string unchanged.
        assertTrue(out.getString("expires_at").matches(".*:[0-9]{2}Z"));
        PrinterContext back = context(out, true);
        assertEquals(c.expiresAt, back.expiresAt);
        assertEquals("ctx-1|Fake P-100|SN1234|P1|" + SHA, back.contextId + "|" + back.printerModel
                + "|" + back.printerSerial + "|" + back.profileId + "|" + back.profileSha256);
        // An empty serial is accepted when the expected serial is empty as well.
        new PrinterContext(json(60, "printer_serial", ""), "Fake P-100", "", true);
    }

    @Test
    public void badContextsAreRefused() throws Exception {
        // Each pair replaces one field of an otherwise valid context, covering a blank or
        // control-character id, a model or serial that differs from the expected one, a profile id
        // starting with a digit, an upper-case hash, an expiry too far ahead and an unparsable
        // expiry.
        Object[][] edits = {{"schema", "other"}, {"manufacturer", "EPSON"}, {"context_id", ""},
                {"context_id", "a\u007fb"}, {"printer_model", "Fake P-200"},
                {"printer_serial", "SN9"}, {"profile_id", "1P"},
                {"profile_sha256", SHA.toUpperCase()},
                {"expires_at", Instant.now().plusSeconds(1900).toString()}, {"expires_at", "tomorrow"}};
        for (Object[] edit : edits) {
            // enforce is false, so only field validation, never expiry, can cause the refusal.
            fails("printer_context_invalid", () -> context(json(60, (String) edit[0], edit[1]), false));
        }
        JSONObject noId = json(60, "", null);
        // A missing context_id is refused just like an empty one.
        noId.remove("context_id");
        fails("printer_context_invalid", () -> context(noId, false));
        // Unlike the serial, an empty model is refused even when the expected model is also empty.
        fails("printer_context_invalid",
                () -> new PrinterContext(json(60, "printer_model", ""), "", "SN1234", false));
    }

    @Test
    public void pastExpiryIsRefusedOnlyWhenEnforced() throws Exception {
        // With enforcement off, an already expired context still constructs, and the expiry check
        // runs only when requireNotExpired is called.
        PrinterContext expired = context(json(-60, "", null), false);
        fails("printer_context_expired", expired::requireNotExpired);
        fails("printer_context_expired", () -> context(json(-60, "", null), true));
        context(json(60, "", null), false).requireNotExpired();
    }

    @Test
    public void matchChecksCompareIdentityAndProfile() throws Exception {
        PrinterContext c = context(json(60, "", null), true);
        // A different context_id still matches, so the printer check compares identity and profile
        // but not the context id.
        c.requirePrinterMatch(context(json(60, "context_id", "ctx-2"), true));
        c.requireProfileMatch("P1", SHA);
        // A null other context counts as a printer mismatch rather than throwing another
        // exception.
        fails("printer_context_printer_mismatch", () -> c.requirePrinterMatch(null));
        fails("printer_context_printer_mismatch", () -> c.requirePrinterMatch(
                new PrinterContext(json(60, "printer_serial", "SN9"), "Fake P-100", "SN9", true)));
        // Same printer but a different profile hash yields the profile-mismatch code, so
        // requirePrinterMatch also compares profiles after the identity check.
        fails("printer_context_profile_mismatch",
                () -> c.requirePrinterMatch(context(json(60, "profile_sha256", "f".repeat(64)), true)));
        fails("printer_context_profile_mismatch", () -> c.requireProfileMatch("P2", SHA));
    }

    @Test
    public void copyFromTakesOverTokens() throws Exception {
        PrinterContext old = context(json(60, "", null), true);
        PrinterContext renewed = context(json(60, "", null), true);
        old.setTokens("token", "secret");
        // copyFrom takes the token and secret that were set on the older context.
        renewed.copyFrom(old);
        assertEquals("token/secret", renewed.token + "/" + renewed.tokenSecret);
    }
}
