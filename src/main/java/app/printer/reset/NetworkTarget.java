/*
 * Probe whose constructor fills fields by kind: kind 5 stores the host and network from its two
 * arguments, kind 3 stores the activity and typed key, and the other pair stays null. scan reads
 * only the kind 3 fields, ignoring the host and network it stores. It builds a ResetNetworkTask
 * for the activity's selected printer with the normalized key and the "resets/attempts/authorize"
 * operation, then delegates the scan to it.
 */
package app.printer.reset;

import android.content.pm.PackageManager;
import android.net.Network;

import java.io.IOException;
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

import app.billing.PurchaseApi;
import app.reset.NetworkProbe;
import app.reset.ResetNetworkTask;
import pro.wicreset.android.MainActivity;

/**
 * Kind 5 only holds the printer's host and Network. Kind 3 holds the activity and the typed key,
 * and scanning resets the selected printer with that key.
 */
public final class NetworkTarget implements NetworkProbe {
    public final int kind;
    public final String host;
    public final Object network;
    public final MainActivity activity;
    public final String key;

    public NetworkTarget(Object first, Object second, int kind) {
        this.kind = kind;
        // Each cast runs only for its own kind, so kind 5 needs a String first argument and kind 3
        // a MainActivity.
        this.host = kind == 5 ? (String) first : null;
        this.network = kind == 5 ? second : null;
        this.activity = kind == 3 ? (MainActivity) first : null;
        this.key = kind == 3 ? (String) second : null;
    }

    @Override
    public final void scan(String ip, Network wifi) throws PackageManager.NameNotFoundException, IOException,
            InterruptedException, URISyntaxException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException,
            UnrecoverableKeyException, CertificateException, InvalidKeySpecException, InvalidParameterSpecException,
            JSONException {
        // The key is normalized before the task is created, so a malformed key throws
        // IllegalArgumentException and no scan takes place.
        new ResetNetworkTask(activity, activity.selectedPrinter, PurchaseApi.normalizeResetKey(key),
                "resets/attempts/authorize", false).scan(ip, wifi);
    }
}
