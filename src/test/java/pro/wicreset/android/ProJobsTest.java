package pro.wicreset.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.PrinterAgent;

/** Jobs 8 to 10: pro mode, status and error history, service commands. */
public class ProJobsTest extends AppTest {
    private static final String BEGIN = "\u001bZX\u0001SVC BEGIN\n";
    private static final String END = "\u001bZX\u0001SVC END\n";

    private void enterProMode() {
        selectPrinter();
        activity.proSwitch.performClick();
        await("the service profile", () -> activity.proState != null && activity.infoResult != null);
    }

    private void poll() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settle();
    }

    @Test
    public void proModePollsTheStatusInItsColourUntilTurnedOff() {
        enterProMode();
        poll();
        assertEquals("Stan drukarki: gotowa (kod błędu 0) · Black 64% · Cyan 38% · Magenta 81% · Yellow 12%",
                activity.statusText.getText().toString());
        assertEquals(activity.okColor, activity.statusText.getCurrentTextColor());
        PrinterAgent.setBusy(true);
        poll();
        assertTrue(activity.statusText.getText().toString().startsWith("Stan drukarki: zajęta"));
        assertEquals(activity.highlightColor, activity.statusText.getCurrentTextColor());

        activity.proSwitch.performClick();
        settle();
        PrinterAgent.setBusy(false);
        poll();
        assertTrue(activity.statusText.getText().toString().startsWith("Stan drukarki: zajęta"));
    }

    @Test
    public void statusIsKeptPerPrinterAndHistoryIsReadFromItsRegisters() {
        enterProMode();
        click(activity.getString(R.string.pro_status));
        await("the status", () -> !activity.operationRunning);
        assertEquals(activity.getString(R.string.pro_status), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.statusText.getText().toString().startsWith("Stan drukarki: gotowa"));
        assertEquals(1, activity.getSharedPreferences("pro_status", Context.MODE_PRIVATE).getAll().size());

        click(activity.getString(R.string.pro_history));
        await("the history", () -> !activity.operationRunning);
        assertEquals("Historia błędów:\nPRINTER: 0xF1\nPRINTER: 0x69\nMAINTENANCE: 0x10", activity.infoText.getText().toString());
    }

    private byte[] runCommand(String button) throws Exception {
        PrinterAgent.clearReceived();
        click(button);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        await("the command", () -> !activity.operationRunning);
        return PrinterAgent.received();
    }

    @Test
    public void serviceCommandsReachThePrinter() throws Exception {
        enterProMode();
        assertEquals(BEGIN + "TEST NOZZLE 01\n" + END,
                new String(runCommand(activity.getString(R.string.pro_nozzle)), StandardCharsets.ISO_8859_1));
        assertEquals(activity.getString(R.string.pro_submitted), ShadowToast.getTextOfLatestToast());

        // A printer that was just sent a command takes no other for a minute.
        int dialogs = ShadowAlertDialog.getShownDialogs().size();
        click(activity.getString(R.string.report_label_f0c6afe36841));
        assertEquals(dialogs, ShadowAlertDialog.getShownDialogs().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(BEGIN + "TEST COLOUR 02\n" + END,
                new String(runCommand(activity.getString(R.string.report_label_f0c6afe36841)), StandardCharsets.ISO_8859_1));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        PrinterAgent.clearReceived();
        click("Czyszczenie intensywne");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        await("the cleaning", () -> !activity.operationRunning);
        assertEquals(BEGIN + "CLEAN LEVEL 3\n" + END, new String(PrinterAgent.received(), StandardCharsets.ISO_8859_1));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        runCommand(activity.getString(R.string.pro_clear));
        assertEquals(0, PrinterAgent.eeprom(0x90) | PrinterAgent.eeprom(0x91) | PrinterAgent.eeprom(0x92));
        assertEquals(0x92, PrinterAgent.eeprom(0x30));
        assertEquals("Historia błędów:\nPRINTER: 0x0\nPRINTER: 0x0\nMAINTENANCE: 0x0", activity.infoText.getText().toString());
        assertEquals(activity.getString(R.string.pro_cleared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBusyPrinterGetsNoCommand() throws Exception {
        enterProMode();
        PrinterAgent.setBusy(true);
        assertEquals(0, runCommand(activity.getString(R.string.pro_nozzle)).length);
        assertTrue(activity.hintText.getText().toString().contains("service_not_ready"));
    }
}
