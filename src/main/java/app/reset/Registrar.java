package app.reset;

import org.json.JSONObject;

import app.billing.PurchaseApi;

/**
 * Registers this installation with the server. The answer counts only once its release
 * manifest matches this build.
 */
public final class Registrar {
    public final SecureApiClient client;

    public Registrar(SecureApiClient client) {
        this.client = client;
    }

    public final void register(PurchaseApi api) throws Exception {
        JSONObject response = api.request("mobile/register", new JSONObject()
                .put("platform", "android")
                .put("version", "1.0.10")
                .put("version_code", 29)
                .put("distribution", "direct"));
        client.verifyReleaseManifest(response);
    }
}
