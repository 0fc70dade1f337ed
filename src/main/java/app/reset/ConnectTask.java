/*
 * Runs one operation against the printer at a given IP, picked by showHistory. With history, it
 * loads a printer controller for the model, serial and firmware and builds a cached profile. Over
 * an SNMP client bound to the Wi-Fi network, it then reads all counters between two identity
 * checks, stores the profile on the activity and shows the error history. Without history, it
 * fetches a status reply, saves it in the preference store under model and serial, and posts a UI
 * update; on failure it removes that entry and rethrows. The toast is shown only when a branch
 * finishes without throwing.
 */
package app.reset;

import android.content.pm.PackageManager;
import android.net.Network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Objects;

import org.json.JSONException;

import app.printer.reset.CounterReader;
import printer.service.ServiceHelper;
import printer.service2.PrinterController;
import printer.service2.ProfileUtils;
import printer.service2.ServiceProfile;
import printer.service2.SnmpClient;
import printer.service2.StatusReply;
import printer.service2.ValueSnapshot;
import pro.wicreset.android.MainActivity;
import pro.wicreset.android.R;

public final class ConnectTask implements NetworkProbe {
    public final MainActivity activity;
    public final boolean showHistory;
    public final ServiceProfile profile;
    public final ValueSnapshot printer;

    public ConnectTask(MainActivity activity, boolean showHistory, ServiceProfile profile, ValueSnapshot printer) {
        this.activity = activity;
        this.showHistory = showHistory;
        this.profile = profile;
        this.printer = printer;
    }

    @Override
    public final void scan(String ip, Network wifi) throws PackageManager.NameNotFoundException, IOException, InterruptedException, URISyntaxException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException, InvalidParameterSpecException, JSONException {
        PrinterController localPrinter;
        if (showHistory) {
            localPrinter = ServiceHelper.loadPrinter(activity.apiClient, profile.printerModel,
                    profile.printerSerial, profile.printerSession.firmware, "eeprom_report",
                    activity.sessionState.getInstallationId(), profile.printerSession.printerContext);
            localPrinter.requireMatching(profile.printerSession);
            ServiceProfile cached = ServiceHelper.buildReadResult(profile.printerSession, localPrinter, printer);
            // InetAddress.getByName runs first, then requireNonNull rejects a null network before
            // the client exists; try-with-resources closes the client on every exit, including a
            // failed identity check.
            try (SnmpClient client = new SnmpClient(InetAddress.getByName(ip),
                    new CounterReader(5, Objects.requireNonNull(wifi)))) {
                activity.verifyPrinterIdentity(client, printer);
                localPrinter.verifyFreshness();
                long[] counters = ProfileUtils.readAllCounters(new CounterReader(6, client), cached);
                // Check the printer identity again after reading the counters
                activity.verifyPrinterIdentity(client, printer);
                // proState is set only after both identity checks have returned without throwing,
                // so a throw in either one leaves the previous state in place.
                activity.proState = cached;
                activity.showErrorHistory(cached, counters);
            }
        } else {
            try {
                StatusReply status = activity.fetchProStatus(ip, wifi, printer, profile);
                activity.prefStore.save(profile.printerModel, profile.printerSerial, status);
                String text = activity.describeProStatus(status);
                activity.uiHandler.post(new UiUpdateTask(activity, text, status));
            } catch (Exception error) {
                // A failure in the fetch, the save, the describe step or the post drops the saved
                // entry for this model and serial.
                activity.prefStore.remove(profile.printerModel, profile.printerSerial);
                // Precise rethrow lets this compile: error is effectively final, so only the
                // checked types the try block can throw need declaring.
                throw error;
            }
        }
        activity.showToast(showHistory ? R.string.pro_history : R.string.pro_status);
    }
}
