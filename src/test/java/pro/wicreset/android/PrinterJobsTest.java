package pro.wicreset.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;
import stubs.Host;
import stubs.PrinterAgent;

/** Jobs 2 to 5: find a printer, pick it by IP, read its counters and its info. */
public class PrinterJobsTest extends AppTest {
    @Test
    public void searchListsTheAnnouncedPrinterThenAnEmptySearchTimesOut() {
        click("Szukaj drukarek");
        assertTrue(activity.multicastLock.isHeld());
        assertEquals(3, Host.announce(activity.nsdManager));
        await("the printer row", () -> {
            Host.resolve(activity.nsdManager);
            return !activity.radioButtons.isEmpty();
        });
        RadioButton row = activity.radioButtons.get(0);
        await("the model name", () -> row.getText().toString().startsWith("EPSON ZX-100 Series (127.0.0.2)"));
        assertEquals(1, activity.radioButtons.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(activity.getString(R.string.select_printer), ShadowToast.getTextOfLatestToast());
        assertNull(activity.multicastLock);

        row.performClick();
        await("the selected printer", () -> activity.selectedPrinter != null);
        assertEquals(PrinterAgent.address(), activity.selectedHost);

        click("Szukaj drukarek");
        assertEquals(0, activity.keyRowContainer.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(activity.getString(R.string.devices_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBadAddressKeepsThePanelOpenAndAGoodOneSelects() {
        click("Drukarka po adresie IP");
        activity.ipInput.setText("192.168.1.300");
        click("Wybierz");
        assertEquals(View.VISIBLE, activity.discoveryPanel.getVisibility());
        assertTrue(activity.hintText.getText().toString().contains("Nieprawidłowy adres IP"));
        assertNull(activity.selectedHost);

        activity.ipInput.setText(" " + PrinterAgent.address() + " ");
        click("Wybierz");
        assertEquals(View.GONE, activity.discoveryPanel.getVisibility());
        assertEquals(PrinterAgent.address(), activity.selectedHost);
    }

    @Test
    public void readShowsEachWasteCounterAndReportsTheReading() {
        selectPrinter();
        assertEquals("X7QZ004217", activity.selectedPrinter.name);
        String counters = activity.counterText.getText().toString();
        assertTrue(counters, counters.contains("Pochłaniacz 1: 35.0%") && counters.contains("Pochłaniacz 2: 15.0%"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await("the reading report", () -> !ApiServer.readings().isEmpty());
        assertEquals("X7QZ004217", ApiServer.readings().get(0).optString("printer_serial"));
    }

    @Test
    public void anUnknownModelShowsTheServersRefusal() {
        PrinterAgent.setModel("EPSON QQ-1 Series");
        selectPrinter0();
        assertNull(activity.selectedPrinter);
        assertTrue(activity.hintText.getText().toString().contains("model_not_supported"));
    }

    @Test
    public void infoReadShowsTotalPagesAndInkLevels() {
        selectPrinter();
        activity.proSwitch.performClick();
        settle();
        await("the info read", () -> activity.infoResult != null);
        String info = activity.infoText.getText().toString();
        assertTrue(info, info.contains("Strony wydrukowane łącznie: 12345"));
        assertTrue(info, info.contains("Tusz Black: 64%") && info.contains("Tusz Yellow: 12%"));
        assertFalse(info.contains("Colour print page counter"));
    }

    private void selectPrinter0() {
        click("Drukarka po adresie IP");
        activity.ipInput.setText(PrinterAgent.address());
        click("Wybierz");
        await("the read to end", () -> !activity.operationRunning);
    }
}
