package pro.wicreset.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;

import app.reset.NetworkLossCallback;
import stubs.ApiServer;
import stubs.PrinterAgent;

/** Jobs 1, 11 to 14, 16 and 17: start, installation number, help, update, links, Wi-Fi loss, back. */
public class AppJobsTest extends AppTest {
    @Test
    @Config(qualifiers = "w800dp-h1200dp")
    public void startLaysOutTheColumnAndRegistersOnlyThisBuild() throws Exception {
        View column = (View) find("Szukaj drukarek").getParent();
        int width = ((View) column.getParent()).getWidth();
        int side = (width - activity.dp(550)) / 2;
        assertTrue(side > activity.dp(18));
        assertEquals(side, column.getPaddingLeft());
        assertEquals(side, column.getPaddingRight());

        activity.sessionState.registrar.register(activity.apiClient);
        File other = File.createTempFile("other", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(other))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write("another build".getBytes());
        }
        String release = System.setProperty("stub.releaseApk", other.getPath());
        try {
            IOException refused = assertThrows(IOException.class,
                    () -> activity.sessionState.registrar.register(activity.apiClient));
            assertEquals("client_integrity_failed", refused.getMessage());
        } finally {
            if (release == null) System.clearProperty("stub.releaseApk");
            else System.setProperty("stub.releaseApk", release);
            other.delete();
        }
    }

    @Test
    public void installationNumberShowsTheSupportIdAndCopiesIt() throws Exception {
        click(activity.getString(R.string.installation_number));
        String shown = ((TextView) shadowOf(latest()).getView()).getText().toString();
        String id = activity.sessionState.getInstallationId().substring(0, 24).toUpperCase();
        assertEquals("WRC-" + id.substring(0, 8) + "-" + id.substring(8, 16) + "-" + id.substring(16), shown);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(shown, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void supportedModelsAreListedAndFilteredAndAServerErrorIsShown() {
        ViewGroup layout = openModels();
        ListAdapter models = ((ListView) layout.getChildAt(3)).getAdapter();
        assertEquals(1, models.getCount());
        assertEquals(PrinterAgent.model(), models.getItem(0));
        ((EditText) layout.getChildAt(0)).setText("QQ");
        await("the filter", () -> models.getCount() == 0);

        ApiServer.stop();
        try {
            layout = openModels();
            assertEquals(activity.getString(R.string.generic_error),
                    ((TextView) layout.getChildAt(2)).getText().toString());
            assertEquals(View.GONE, layout.getChildAt(3).getVisibility());
        } finally {
            ApiServer.start();
        }
    }

    @Test
    public void anAnnouncedUpdateOffersItsDownload() {
        String url = "https://vendor.example/download";
        controller.pause().stop().destroy();
        ApiServer.announceUpdate(url);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertOpened(url);
        click("Aktualizacja");
        assertOpened(url);
    }

    @Test
    public void termsPrivacyAndTheSiteOpenInTheBrowser() {
        click("Regulamin");
        assertOpened("https://vendor.example/terms/");
        click("Prywatność");
        assertOpened("https://vendor.example/privacy/");
        click("Strona WWW");
        assertNull(shadowOf(activity).getNextStartedActivity());
        selectPrinter();
        click("Strona WWW");
        assertOpened("https://vendor.example/");
    }

    @Test
    public void losingThePrintersNetworkClearsTheSelection() {
        selectPrinter();
        NetworkLossCallback callback = null;
        for (ConnectivityManager.NetworkCallback each : shadowOf(activity.connectivity).getNetworkCallbacks()) {
            if (each instanceof NetworkLossCallback) callback = (NetworkLossCallback) each;
        }
        assertNotNull(callback);
        callback.onLost(ShadowNetwork.newInstance(99));
        settle();
        assertNotNull(activity.selectedPrinter);
        callback.onLost(activity.selectedNetwork);
        settle();
        assertNull(activity.selectedPrinter);
        assertNull(activity.selectedHost);
    }

    @Test
    public void backClosesTheOpenPanelThenLeaves() {
        click("Drukarka po adresie IP");
        activity.onBackPressed();
        assertEquals(View.GONE, activity.discoveryPanel.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private ViewGroup openModels() {
        click(activity.getString(R.string.instructions));
        clickDialog(AlertDialog.BUTTON_NEUTRAL);
        return (ViewGroup) shadowOf(latest()).getView();
    }

    private void assertOpened(String url) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }
}
