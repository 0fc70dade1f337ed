/*
 * Fixes the exact messages of the AppUtils index checks. Also tests three order rules read from
 * JSON: whether an order counts as purchased, whether it counts as refunded or revoked, and
 * whether it belongs to a given printer model and serial.
 */
package app.reset;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

public class AppUtilsTest {
    /**
     * Runs the check, requires an IndexOutOfBoundsException and returns its message for
     * comparison.
     */
    private static String outOfBounds(Runnable check) {
        return assertThrows(IndexOutOfBoundsException.class, check::run).getMessage();
    }

    @Test
    public void indexChecksReportTheFirstBadIndex() {
        // Valid input passes silently. An end equal to the size is a valid position, and 2 is the
        // last element index for size 3.
        AppUtils.checkPositionIndexes(0, 3, 3);
        AppUtils.checkElementIndex(2, 3);
        // The start is checked before the end, so start -1 with end 9 reports only the negative
        // start.
        assertEquals("start index (-1) must not be negative", outOfBounds(() -> AppUtils.checkPositionIndexes(-1, 9, 3)));
        assertEquals("start index (4) must not be greater than size (3)", outOfBounds(() -> AppUtils.checkPositionIndexes(4, 9, 3)));
        assertEquals("end index (4) must not be greater than size (3)", outOfBounds(() -> AppUtils.checkPositionIndexes(1, 4, 3)));
        assertEquals("end index (1) must not be less than start index (2)", outOfBounds(() -> AppUtils.checkPositionIndexes(2, 1, 3)));
        assertEquals("index (3) must be less than size (3)", outOfBounds(() -> AppUtils.checkElementIndex(3, 3)));
        // With index -1 and size -5, the negative index is reported. A valid index 0 with size -2
        // instead gets an IllegalArgumentException about the size.
        assertEquals("index (-1) must not be negative", outOfBounds(() -> AppUtils.checkElementIndex(-1, -5)));
        assertEquals("negative size: -2", assertThrows(IllegalArgumentException.class,
                () -> AppUtils.checkElementIndex(0, -2)).getMessage());
        // badPositionIndex also throws IllegalArgumentException when its second argument, the
        // size, is negative.
        assertEquals("negative size: -1", assertThrows(IllegalArgumentException.class,
                () -> AppUtils.badPositionIndex(1, -1, "x")).getMessage());
    }

    /**
     * org.json accepts unquoted keys and values, which keeps the order literals short.
     */
    private static JSONObject o(String json) throws Exception {
        return new JSONObject(json);
    }

    @Test
    public void orderRules() throws Exception {
        // A purchase needs PURCHASED, an acknowledgement and a key shaped like ABCDEF123456.
        // Lowercase, eleven characters, a revoked reset state or a missing acknowledgement each
        // fail.
        String paid = "purchase_state:PURCHASED,google_acknowledged:true,key:";
        assertTrue(AppUtils.isPurchased(o("{" + paid + "ABCDEF123456}")));
        assertFalse(AppUtils.isPurchased(o("{" + paid + "abcdef123456}")));
        assertFalse(AppUtils.isPurchased(o("{" + paid + "ABCDEF12345}")));
        assertFalse(AppUtils.isPurchased(o("{" + paid + "ABCDEF123456,reset_state:revoked}")));
        assertFalse(AppUtils.isPurchased(o("{purchase_state:PURCHASED,key:ABCDEF123456}")));

        assertTrue(AppUtils.isRefundedOrRevoked(o("{purchase_state:CANCELLED}")));
        // && binds tighter than ||: repeat_allowed must not cancel a refund.
        assertTrue(AppUtils.isRefundedOrRevoked(o("{purchase_state:REFUNDED,repeat_allowed:true}")));
        // A repurchasable order with a used reset state counts as revoked unless repeat_allowed is
        // true. A used state alone does not count.
        assertTrue(AppUtils.isRefundedOrRevoked(o("{can_purchase_again:true,reset_state:used}")));
        assertFalse(AppUtils.isRefundedOrRevoked(o("{can_purchase_again:true,reset_state:used,repeat_allowed:true}")));
        assertFalse(AppUtils.isRefundedOrRevoked(o("{reset_state:used}")));

        // Model matching tolerates case, a leading space, a space in place of the hyphen and the
        // missing Series suffix. The serial must match.
        JSONObject printer = o("{printer_serial:S1,printer_model:'XP-100 Series'}");
        assertTrue(AppUtils.isSamePrinter(printer, " xp 100", "S1"));
        assertFalse(AppUtils.isSamePrinter(printer, "XP-200", "S1"));
        assertFalse(AppUtils.isSamePrinter(printer, "XP-100", "S2"));
        // Empty serials on both sides do not count as a match, even when the model agrees.
        assertFalse(AppUtils.isSamePrinter(o("{printer_serial:'',printer_model:A}"), "A", ""));
    }
}
