/*
 * Sends JSON bodies to the app's server and keeps a set of purchase tokens in private preferences.
 * request builds the operation path and encodes the body as UTF-8, hands both to the activity's
 * session state, and the object that returns posts the same bytes to the URL resolved against the
 * configured base. loadTokens and saveTokens round-trip the token set through one JSON array
 * string, so the order of insertion survives a save and reload. normalizeResetKey is static;
 * NetworkTarget runs the typed key through it before building a reset task.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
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
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.wicreset.android.MainActivity;
import pro.wicreset.android.R;

/**
 * The app's calls to its server, each signed by the installation key, and the purchase tokens
 * kept on this device in the order they were saved.
 */
public final class PurchaseApi {
    public final MainActivity activity;
    public final SharedPreferences preferences;

    public PurchaseApi(MainActivity activity) {
        this.activity = activity;
        // One private preferences file named "purchases", read by loadTokens and written by
        // saveTokens under the same key.
        this.preferences = activity.getSharedPreferences("purchases", Context.MODE_PRIVATE);
    }

    // POSTs body to base + "api/v1/" + action; the whole path is what gets signed.
    public final JSONObject request(String action, JSONObject body) throws PackageManager.NameNotFoundException,
            IOException, InterruptedException, URISyntaxException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            SignatureException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException,
            InvalidParameterSpecException, JSONException {
        // The leading slash belongs to the signed operation but is stripped before resolving,
        // because URI.resolve on an absolute path would drop the base's own path: with a base path
        // "/svc/" and action "x", "api/v1/x" resolves to "/svc/api/v1/x", while "/api/v1/x" would
        // give "/api/v1/x".
        String operation = "/api/v1/" + action;
        // The one byte array is passed both to the signing step and to send, so the signed body
        // and the posted body match byte for byte.
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        URI base = new URI(activity.getString(R.string.api_base_url));
        // The session state gets the operation and payload first; the object it returns posts the
        // payload to the resolved URL and yields the response JSON.
        return activity.sessionState.sendSignedRequest(operation, payload)
                .send(base.resolve(operation.substring(1)).toURL(), payload);
    }

    public final LinkedHashSet<String> loadTokens() {
        LinkedHashSet<String> tokens = new LinkedHashSet<>();
        try {
            // A missing key falls back to "[]", giving an empty set; if parsing fails partway, the
            // tokens already added are still returned.
            JSONArray stored = new JSONArray(preferences.getString("purchase_tokens", "[]"));
            for (int i = 0; i < stored.length(); i++) {
                // A token stored twice collapses into one entry at its first position, since the
                // set is a LinkedHashSet.
                tokens.add(stored.getString(i));
            }
        } catch (JSONException ignored) {
            // An unreadable list counts as empty.
        }
        return tokens;
    }

    public final void saveTokens(LinkedHashSet<String> tokens) {
        // The whole set replaces the stored list, and commit writes it before returning rather
        // than in the background.
        preferences.edit().putString("purchase_tokens", new JSONArray(tokens).toString()).commit();
    }

    // Spaces and dashes are dropped and letters upper-cased; the result must be 12 letters or digits.
    public static String normalizeResetKey(String key) {
        // Locale.ROOT keeps the upper-casing free of locale rules; for example "ab12-cd34 ef56"
        // becomes "AB12CD34EF56", which passes the check.
        String normalized = key.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
        if (!normalized.matches("[A-Z0-9]{12}")) {
            // Thrown for any other length or character after stripping, such as 11 characters or
            // an underscore.
            throw new IllegalArgumentException("reset_key_invalid");
        }
        return normalized;
    }
}
