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

import org.json.JSONException;
import org.json.JSONObject;

import app.printer.reset.CounterReader;
import printer.service2.Hashes;
import printer.service2.PrinterController;
import printer.service2.PrinterProfile;
import printer.service2.SnmpClient;
import printer.service2.ValueSnapshot;
import pro.wicreset.android.MainActivity;

/**
 * Resets the waste counters of one printer. The server must first authorize the reset (with the
 * key, or as the free 80% reset) and send the reset plan; nothing is written before that. The plan
 * is checked against the counters read now, then written step by step.
 */
public final class ResetNetworkTask implements NetworkProbe {
    public final MainActivity activity;
    public final ValueSnapshot printer;
    public final String key;
    public final String scope;
    public final boolean free;

    public ResetNetworkTask(MainActivity activity, ValueSnapshot printer, String key, String scope, boolean free) {
        this.activity = activity;
        this.printer = printer;
        this.key = key;
        this.scope = scope;
        this.free = free;
    }

    @Override
    public final void scan(String ip, Network wifi) throws PackageManager.NameNotFoundException, IOException,
            InterruptedException, URISyntaxException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException,
            UnrecoverableKeyException, CertificateException, InvalidKeySpecException, InvalidParameterSpecException,
            JSONException {
        PrinterController controller = (PrinterController) printer.owner.controller;
        PrinterProfile profile = (PrinterProfile) printer.owner.profile;
        JSONObject request = new JSONObject()
                .put("printer_model", printer.owner.modelName)
                .put("printer_serial", printer.name)
                .put("firmware", controller.firmware)
                .put("target", free ? 80 : 0);
        if (!free) {
            request.put("key", key);
        }
        if (controller.printerContext != null) {
            request.put("printer_context_id", controller.printerContext.contextId);
        }
        JSONObject plan = activity.apiClient.request(scope, request);
        try (Hashes reset = new Hashes(plan.getString("xml"), profile.tag, plan.getString("sha256"), profile);
             SnmpClient client = new SnmpClient(InetAddress.getByName(ip), new CounterReader(5, wifi))) {
            activity.verifyPrinterIdentity(client, printer);
            CounterReader reader = new CounterReader(6, client);
            reset.planCounters(reader, free ? 80 : 0);
            reset.performReset(reader, activity);
            activity.verifyPrinterIdentity(client, printer);
        }
        activity.showStatusMessage("Reset zakończony");
    }
}
