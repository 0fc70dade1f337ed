package app.reset;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

import printer.service2.ProfileUtils;

/**
 * Sends one signed request and accepts only a reply that its SecureChannel can verify and
 * decrypt. A verified reply with a status other than 200 becomes ServerRejectException.
 */
public final class SignedApiClient {
    private static final int MAX_RESPONSE_BYTES = 8 * 1024 * 1024;
    public final Map<String, String> headers;
    public final SecureChannel channel;
    public final PublicKey serverKey;
    public final RequestThrottle throttle;

    public SignedApiClient(Map<String, String> headers, SecureChannel channel, PublicKey serverKey, RequestThrottle throttle) {
        this.headers = headers;
        this.channel = channel;
        this.serverKey = serverKey;
        this.throttle = throttle;
    }

    public final JSONObject send(URL url, byte[] body) throws IOException, InterruptedException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, SignatureException,
            InvalidKeySpecException, InvalidParameterSpecException, JSONException {
        throttle.acquire();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int status = connection.getResponseCode();
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (input == null) {
                throw new ServerRejectException(status, "");
            }
            byte[] raw;
            try (InputStream stream = input) {
                raw = ProfileUtils.readLimitedResponse(stream, MAX_RESPONSE_BYTES);
            }
            byte[] plain;
            try {
                plain = channel.decryptResponse(new JSONObject(new String(raw, StandardCharsets.UTF_8)), status, serverKey);
            } catch (BadPaddingException | IllegalBlockSizeException | NoSuchPaddingException error) {
                throw new IOException("secure_response_invalid", error);
            }
            JSONObject reply = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            if (status != HttpURLConnection.HTTP_OK) {
                throw new ServerRejectException(status, reply.optString("error"));
            }
            return reply;
        } finally {
            channel.close();
            if (connection != null) {
                connection.disconnect();
            }
            throttle.release();
        }
    }
}
