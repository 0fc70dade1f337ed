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

/**
 * Runs one operation against the printer at the given IP. It either reads and shows the error
 * history, or fetches and stores pro status.
 */
public final class ConnectTask implements NetworkProbe {
    public final MainActivity activity;
    public final boolean showHistory;
    public final ServiceProfile request;
    public final ValueSnapshot listener;

    public ConnectTask(MainActivity activity, boolean showHistory, ServiceProfile request, ValueSnapshot listener) {
        this.activity = activity;
        this.showHistory = showHistory;
        this.request = request;
        this.listener = listener;
    }

    @Override
    public final void scan(String ip, Network wifi) throws PackageManager.NameNotFoundException, IOException, InterruptedException, URISyntaxException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException, InvalidParameterSpecException, JSONException {
        PrinterController localPrinter;
        if (showHistory) {
            localPrinter = ServiceHelper.loadPrinter(activity.apiClient, request.printerModel,
                    request.printerSerial, request.printerSession.firmware, "eeprom_report",
                    activity.sessionState.getInstallationId(), request.printerSession.printerContext);
            // The loaded profile must match the current session before any counters are read.
            localPrinter.requireMatching(request.printerSession);
            ServiceProfile cached = ServiceHelper.buildReadResult(request.printerSession, localPrinter, listener);
            try (SnmpClient client = new SnmpClient(InetAddress.getByName(ip),
                    new CounterReader(5, Objects.requireNonNull(wifi)))) {
                activity.verifyPrinterIdentity(client, listener);
                // Freshness is checked only after the first identity check has passed.
                localPrinter.verifyFreshness();
                long[] counters = ProfileUtils.readAllCounters(new CounterReader(6, client), cached);
                // Check the printer identity again after reading the counters
                activity.verifyPrinterIdentity(client, listener);
                // State is published only after the second identity check, so counters from a
                // swapped device are never shown.
                activity.proState = cached;
                activity.showErrorHistory(cached, counters);
            }
        } else {
            try {
                StatusReply session = activity.fetchProStatus(ip, wifi, listener, request);
                activity.prefStore.save(request.printerModel, request.printerSerial, session);
                String status = activity.describeProStatus(session);
                activity.uiHandler.post(new UiUpdateTask(activity, status, session));
            } catch (Exception error) {
                // A failed fetch drops the stored status for this printer rather than leaving a
                // stale one. The error is rethrown to the caller.
                activity.prefStore.remove(request.printerModel, request.printerSerial);
                throw error;
            }
        }
        // Reached only when neither branch threw.
        activity.showToast(showHistory ? R.string.pro_history : R.string.pro_status);
    }
}
