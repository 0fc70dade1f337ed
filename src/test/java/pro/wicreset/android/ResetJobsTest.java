package pro.wicreset.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.PrinterAgent;

/** Jobs 6, 7 and 15: key reset, free 80% reset and purchase tokens, all refused by the server. */
public class ResetJobsTest extends AppTest {
    private void hintShows(String code) {
        await(code, () -> activity.hintText.getText().toString().contains("Wystąpił błąd: " + code));
    }

    private void confirmAndExpect(String code) {
        activity.hintText.setText("");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        hintShows(code);
        await("the operation end", () -> !activity.operationRunning);
    }

    @Test
    public void keyResetIsProbedThenRefusedAndWritesNothing() {
        selectPrinter();
        Map<Integer, Integer> eeprom = PrinterAgent.eepromSnapshot();
        click("Reset kluczem");
        activity.keyInput.setText("abcd-1234-wx!z");
        click("Resetuj");
        hintShows("reset_key_invalid");
        assertNull(ShadowAlertDialog.getLatestDialog());

        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("key", "  abcd-1234-wxyz \n"));
        click("Wklej");
        assertEquals("ABCD-1234-WXYZ", activity.keyInput.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        await("the key probe", () -> activity.keyValue.equals("ABCD1234WXYZ"));
        hintShows("license_invalid");

        click("Resetuj");
        assertNotNull(ShadowAlertDialog.getLatestDialog());
        assertEquals("ABCD1234WXYZ", activity.confirmKey);
        confirmAndExpect("license_invalid");
        assertEquals(eeprom, PrinterAgent.eepromSnapshot());
    }

    @Test
    public void freeResetIsRefusedAndTheSiteOpensOnlyForANonQualifyingPrinter() {
        selectPrinter();
        Map<Integer, Integer> eeprom = PrinterAgent.eepromSnapshot();
        click("Strona WWW");
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://vendor.example/", site.getDataString());
        assertNull(ShadowAlertDialog.getLatestDialog());

        click("Darmowy reset 80%");
        confirmAndExpect("trial_not_available");
        assertEquals(eeprom, PrinterAgent.eepromSnapshot());

        AlertDialog refused = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        PrinterAgent.setEeprom(0x30, 0x1B);
        PrinterAgent.setEeprom(0x31, 0x1A);
        click("Odczytaj liczniki");
        await("the new reading", () -> activity.counterText.getText().toString().contains("Pochłaniacz 1: 95.5%")
                && !activity.operationRunning);
        click("Strona WWW");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotSame(refused, ShadowAlertDialog.getLatestDialog());
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anUnpaidTokenShowsTheErrorIsKeptAndNotRetried() {
        activity.tokenStore.saveTokens(new LinkedHashSet<>(Set.of("token-1")));
        activity.pollServices();
        settle();
        hintShows("purchase_not_found");
        assertEquals(Set.of("token-1"), activity.tokenStore.loadTokens());

        activity.hintText.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        settle();
        assertEquals("", activity.hintText.getText().toString());
        assertTrue(activity.pendingServices.isEmpty() && !activity.serviceBusy);
    }
}
