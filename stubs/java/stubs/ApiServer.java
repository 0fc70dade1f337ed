// Stands in for the vendor's API server: HTTP on 127.0.0.1:18080, POST /api/v1/<action>.
// Checks each request's signature against the client key header, answers in the signed and
// encrypted reply envelope, and computes its answers from the request and stubs/data (catalogue,
// release certificate, server key). Licence, trial and purchase actions are always refused.
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

public final class ApiServer {
    public static final int PORT = 18080;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT + "/";
    private static final String PREFIX = "/api/v1/";
    private static final String SCHEMA = "example.api.v2";
    private static final String KEEPER = "stubs.ApiServer";
    private static final int MAX_BODY = 1 << 20;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static HttpServer server;
    private static Thread keeper;
    private static PrivateKey serverKey;
    private static volatile JSONObject update = new JSONObject();
    private static final List<JSONObject> readings = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, IssuedContext> contexts = new ConcurrentHashMap<>();
    private static final Set<String> nonces = ConcurrentHashMap.newKeySet();

    private ApiServer() {
    }

    /** Starts the server once; later calls do nothing while it runs. */
    public static synchronized void start() {
        if (keeper != null && keeper.isAlive()) return;
        Keeper.takeOver(KEEPER);
        try {
            serverKey = loadServerKey();
            HttpServer created = HttpServer.create(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
            ExecutorService workers = Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "stubs.ApiServer.worker");
                thread.setDaemon(true);
                return thread;
            });
            created.setExecutor(workers);
            created.createContext("/", ApiServer::handle);
            created.start();
            server = created;
            keeper = Keeper.keep(KEEPER, () -> {
                created.stop(0);
                workers.shutdownNow();
            });
        } catch (Exception e) {
            throw new IllegalStateException("API stand-in could not start", e);
        }
    }

    public static synchronized void stop() {
        if (keeper != null) {
            Keeper.stop(keeper);
        }
        keeper = null;
        server = null;
    }

    /** Announces an update: mobile/update then answers {"available": true, "url": url}. */
    public static void announceUpdate(String url) {
        try {
            update = new JSONObject().put("available", true).put("url", url);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Back to the default answer {"available": false}. */
    public static void clearUpdate() {
        update = new JSONObject();
    }

    /** Every reading report received through mobile/readings, oldest first. */
    public static List<JSONObject> readings() {
        synchronized (readings) {
            return new ArrayList<>(readings);
        }
    }

    public static void clearReadings() {
        readings.clear();
    }

    /** Forgets every issued printer context and seen nonce, and clears readings and the update. */
    public static void reset() {
        contexts.clear();
        nonces.clear();
        clearReadings();
        clearUpdate();
    }

    // ---- transport ----

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                sendPlain(exchange, 405, "method_not_allowed");
                return;
            }
            String path = exchange.getRequestURI().getRawPath();
            byte[] body = readBody(exchange.getRequestBody());
            Headers headers = exchange.getRequestHeaders();
            String clientKeyText = headers.getFirst("X-Wicreset-Client-Key");
            String signatureText = headers.getFirst("X-Wicreset-Request-Signature");
            String timestamp = headers.getFirst("X-Wicreset-Request-Time");
            String nonce = headers.getFirst("X-Wicreset-Request-Nonce");
            String engine = headers.getFirst("X-Wicreset-Engine-Sha256");
            String ephemeralText = headers.getFirst("X-Wicreset-Ephemeral-Key");
            String metaText = headers.getFirst("X-Wicreset-Client-Meta");
            if (body == null || clientKeyText == null || signatureText == null || timestamp == null
                    || nonce == null || engine == null || ephemeralText == null || metaText == null) {
                sendPlain(exchange, 400, "bad_request");
                return;
            }
            PublicKey ephemeral;
            byte[] clientKey;
            byte[] meta;
            byte[] signature;
            try {
                ephemeral = KeyFactory.getInstance("EC")
                        .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(ephemeralText)));
                clientKey = Base64.getDecoder().decode(clientKeyText);
                meta = Base64.getDecoder().decode(metaText);
                signature = Base64.getDecoder().decode(signatureText);
            } catch (Exception e) {
                sendPlain(exchange, 400, "bad_request");
                return;
            }
            // The canonical request text, rebuilt field by field as the client builds it.
            byte[] signed = String.join("\n",
                    "printfix.request.v2",
                    "POST",
                    path,
                    Catalogue.sha256Hex(body),
                    timestamp,
                    nonce,
                    engine,
                    "1.0.10",
                    ephemeralText,
                    Catalogue.sha256Hex(meta)).getBytes(StandardCharsets.UTF_8);
            String context = Catalogue.sha256Hex(signed);
            int status = 200;
            JSONObject reply;
            try {
                if (!verify(clientKey, signed, signature)) throw new Refusal(401, "signature_invalid");
                if (!nonces.add(nonce)) throw new Refusal(401, "nonce_reused");
                if (!path.startsWith(PREFIX)) throw new Refusal(404, "unknown_action");
                JSONObject request;
                try {
                    request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    throw new Refusal(400, "invalid_request");
                }
                reply = dispatch(path.substring(PREFIX.length()), request, Catalogue.sha256Hex(clientKey));
            } catch (Refusal refusal) {
                status = refusal.status;
                reply = new JSONObject().put("error", refusal.code);
            } catch (JSONException e) {
                status = 400;
                reply = new JSONObject().put("error", "invalid_request");
            }
            byte[] envelope = seal(reply.toString().getBytes(StandardCharsets.UTF_8), status, context, ephemeral)
                    .toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, envelope.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(envelope);
            }
        } catch (Exception e) {
            sendPlain(exchange, 500, "server_error");
        } finally {
            exchange.close();
        }
    }

    private static byte[] readBody(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (out.size() + read > MAX_BODY) return null;
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void sendPlain(HttpExchange exchange, int status, String code) {
        try {
            byte[] text = ("{\"error\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, text.length);
            exchange.getResponseBody().write(text);
        } catch (IOException ignored) {
            // The client went away.
        }
    }

    private static boolean verify(byte[] clientKey, byte[] signed, byte[] signature) {
        try {
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(clientKey));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(signed);
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    /** The reply envelope: ECDH with the request's ephemeral key, HKDF, AES-256-GCM, signed. */
    private static JSONObject seal(byte[] plain, int status, String context, PublicKey clientEphemeral)
            throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair ephemeral = generator.generateKeyPair();
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(ephemeral.getPrivate());
        agreement.doPhase(clientEphemeral, true);
        byte[] shared = agreement.generateSecret();
        byte[] salt = new byte[32];
        byte[] iv = new byte[12];
        RANDOM.nextBytes(salt);
        RANDOM.nextBytes(iv);
        byte[] key = hkdf(shared, salt, (SCHEMA + ".key\n" + context).getBytes(StandardCharsets.UTF_8));
        Arrays.fill(shared, (byte) 0);
        String epk = b64(ephemeral.getPublic().getEncoded());
        String transcript = SCHEMA + ".response\n" + context + '\n' + status + '\n'
                + epk + '\n' + b64(salt) + '\n' + b64(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(transcript.getBytes(StandardCharsets.UTF_8));
        byte[] sealed = cipher.doFinal(plain);
        Arrays.fill(key, (byte) 0);
        byte[] data = Arrays.copyOfRange(sealed, 0, sealed.length - 16);
        byte[] tag = Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length);
        String signature = b64(sign((transcript + '\n' + b64(data) + '\n' + b64(tag))
                .getBytes(StandardCharsets.UTF_8)));
        return new JSONObject()
                .put("schema", SCHEMA)
                .put("context", context)
                .put("status", status)
                .put("epk", epk)
                .put("salt", b64(salt))
                .put("iv", b64(iv))
                .put("data", b64(data))
                .put("tag", b64(tag))
                .put("signature", signature);
    }

    /** HKDF-SHA256: extract with the salt, then a single expand block (32 bytes). */
    private static byte[] hkdf(byte[] secret, byte[] salt, byte[] info) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(secret);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        mac.update(info);
        mac.update((byte) 1);
        byte[] okm = mac.doFinal();
        Arrays.fill(prk, (byte) 0);
        return okm;
    }

    private static byte[] sign(byte[] data) throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(serverKey);
        signer.update(data);
        return signer.sign();
    }

    private static PrivateKey loadServerKey() throws Exception {
        String pem = new String(Catalogue.resource("api-private.pem"), StandardCharsets.US_ASCII);
        String base64 = pem.replace("-----BEGIN PRIVATE KEY-----", "")
                .replace("-----END PRIVATE KEY-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    // ---- actions ----

    /** A refusal: the HTTP status and the error code of the reply body. */
    private static final class Refusal extends Exception {
        final int status;
        final String code;

        Refusal(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    private static JSONObject dispatch(String action, JSONObject request, String installationId)
            throws Exception {
        switch (action) {
            case "mobile/register":
                return register(request, installationId);
            case "mobile/update":
                return new JSONObject(update.toString()).put("available", update.optBoolean("available"));
            case "mobile/models": {
                JSONArray names = new JSONArray();
                for (Catalogue.Model model : Catalogue.models()) names.put(model.name);
                return new JSONObject().put("models", names);
            }
            case "mobile/readings": {
                JSONArray list = request.optJSONArray("readings");
                if (list == null) throw new Refusal(400, "invalid_request");
                int stored = 0;
                for (int i = 0; i < list.length(); i++) {
                    JSONObject reading = list.optJSONObject(i);
                    if (reading == null) throw new Refusal(400, "invalid_request");
                    readings.add(reading);
                    stored++;
                }
                return new JSONObject().put("stored", stored);
            }
            case "epson/profile":
                return profile(request, installationId);
            case "printers/context/bind":
                return bind(request);
            default:
                break;
        }
        // The licence server and billing never let anything through.
        if (action.startsWith("resets/") || action.equals("security/printer")) {
            throw new Refusal(403, "license_invalid");
        }
        if (action.startsWith("free-resets/")) throw new Refusal(403, "trial_not_available");
        if (action.startsWith("mobile/purchases/") || action.equals("mobile/checkouts")
                || action.startsWith("mobile/checkouts/")) {
            throw new Refusal(402, "purchase_not_found");
        }
        throw new Refusal(404, "unknown_action");
    }

    private static JSONObject register(JSONObject request, String installationId) throws Exception {
        String version = request.optString("version");
        String distribution = request.optString("distribution");
        if (version.isEmpty() || distribution.isEmpty() || !"android".equals(request.optString("platform"))) {
            throw new Refusal(400, "invalid_request");
        }
        String certificateHash = Catalogue.sha256Hex(Catalogue.resource("release-cert.der"));
        byte[] manifest = new JSONObject()
                .put("platform", "android")
                .put("version", version)
                .put("distribution", distribution)
                .put("engine_sha256", engineSha256(System.getProperty("stub.releaseApk", "target/app.apk")))
                .put("signing_cert_sha256", new JSONArray().put(certificateHash))
                .toString().getBytes(StandardCharsets.UTF_8);
        byte[] manifestSignature = sign(("printfix.release.v1\n" + b64(manifest)).getBytes(StandardCharsets.UTF_8));
        String head = installationId.substring(0, 24).toUpperCase(Locale.ROOT);
        return new JSONObject()
                .put("registered", true)
                .put("installation_id", installationId)
                .put("support_id", "WRC-" + head.substring(0, 8) + "-" + head.substring(8, 16) + "-" + head.substring(16))
                .put("release_manifest", new JSONObject()
                        .put("body", b64(manifest))
                        .put("signature", b64(manifestSignature)));
    }

    /** SHA-256 over the classes*.dex entries of the release apk, by name, contents concatenated. */
    static String engineSha256(String apkPath) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (ZipFile zip = new ZipFile(apkPath)) {
            List<String> names = new ArrayList<>();
            zip.stream().map(ZipEntry::getName).filter(name -> name.matches("classes(?:[0-9]+)?\\.dex"))
                    .forEach(names::add);
            if (names.isEmpty()) throw new IOException("release apk has no classes.dex: " + apkPath);
            Collections.sort(names);
            for (String name : names) {
                try (InputStream input = zip.getInputStream(zip.getEntry(name))) {
                    byte[] buffer = new byte[32768];
                    int read;
                    while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
                }
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        return hex.toString();
    }

    /** One printer context this server issued. */
    private static final class IssuedContext {
        final String id;
        final Catalogue.Model model;
        final String modelName;
        final String serial;
        final long expiresAt;

        IssuedContext(String id, Catalogue.Model model, String modelName, String serial, long expiresAt) {
            this.id = id;
            this.model = model;
            this.modelName = modelName;
            this.serial = serial;
            this.expiresAt = expiresAt;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("schema", "wicreset.printer-context.v1")
                    .put("context_id", id)
                    .put("expires_at", Instant.ofEpochSecond(expiresAt).toString())
                    .put("manufacturer", "Epson")
                    .put("printer_model", modelName)
                    .put("printer_serial", serial)
                    .put("profile_id", model.profileId)
                    .put("profile_sha256", profileSha256(model));
        }
    }

    private static IssuedContext issueContext(String id, Catalogue.Model model, String modelName, String serial) {
        IssuedContext context = new IssuedContext(id, model, modelName, serial,
                Instant.now().getEpochSecond() + 1800);
        contexts.put(id, context);
        return context;
    }

    private static IssuedContext liveContext(String id) throws Refusal {
        IssuedContext context = id == null ? null : contexts.get(id);
        if (context == null || context.expiresAt <= Instant.now().getEpochSecond()) {
            throw new Refusal(403, "printer_context_invalid");
        }
        return context;
    }

    private static String revision(Catalogue.Model model) {
        return Catalogue.sha256Hex(model.xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String profileSha256(Catalogue.Model model) {
        return Catalogue.sha256Hex((model.profileId + "\n" + model.xml).getBytes(StandardCharsets.UTF_8));
    }

    /** Hash of the profile's communication parameters, in the app's line order. */
    private static String transportBinding(Catalogue.Model model) {
        StringBuilder factory = new StringBuilder();
        for (int value : model.factory()) factory.append(String.format(Locale.ROOT, "%02x", value));
        Element defaultElement = Catalogue.child(model.item("service"), "default");
        String defaultName = defaultElement == null ? "DD4"
                : defaultElement.getTextContent().trim().toUpperCase(Locale.ROOT);
        return Catalogue.sha256Hex(("wicreset.epson-transport.v2\n"
                + "epson.printer.dd4.standard\n"
                + model.serviceValue("readlen") + "\n"
                + model.serviceValue("sendlen") + "\n"
                + factory + "\n"
                + defaultName + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** The public part of an action: no packets. */
    private static JSONObject publicAction(JSONObject stored) throws JSONException {
        JSONObject action = new JSONObject();
        for (String key : new String[]{"id", "label", "choice_kind", "display_level", "requires_usb", "changes_printer"}) {
            action.put(key, stored.get(key));
        }
        return action;
    }

    private static JSONObject profile(JSONObject request, String installationId) throws Exception {
        if (!"read-service-split.v1".equals(request.optString("runtime_contract"))) {
            throw new Refusal(400, "runtime_contract_unsupported");
        }
        String modelName = request.optString("printer_model");
        String serial = request.optString("printer_serial");
        String firmware = request.optString("firmware");
        String action = request.optString("action");
        if (!request.optString("scope").equals(action.isEmpty() ? "read" : "service")) {
            throw new Refusal(400, "invalid_scope");
        }
        Catalogue.Model model = Catalogue.find(modelName);
        if (model == null) throw new Refusal(404, "model_not_supported");

        JSONArray actions = new JSONArray();
        JSONObject secret = new JSONObject();
        IssuedContext context;
        if (action.isEmpty()) {
            for (int i = 0; i < model.actions.length(); i++) actions.put(publicAction(model.actions.getJSONObject(i)));
            context = issueContext("ctx_" + UUID.randomUUID().toString().replace("-", ""), model, modelName, serial);
        } else {
            context = liveContext(request.optString("printer_context_id", null));
            if (context.model != model || !context.modelName.equals(modelName) || !context.serial.equals(serial)) {
                throw new Refusal(403, "printer_context_invalid");
            }
            JSONObject stored = model.action(action);
            if (stored == null) throw new Refusal(403, "action_not_available");
            actions.put(publicAction(stored));
            if (action.startsWith("cleaning:") || action.startsWith("testing:")) {
                secret.put("packets", new JSONArray(stored.getJSONArray("packets").toString()));
            } else if (action.equals("clear_error_history")) {
                byte[] keyword = new byte[model.keyword.length];
                for (int i = 0; i < keyword.length; i++) keyword[i] = (byte) model.keyword[i];
                secret.put("keyword", b64(keyword));
            }
        }

        // The record names the model as the request spells it.
        String xml = model.xml.replace("model=\"" + attribute(model.name) + "\"", "model=\"" + attribute(modelName) + "\"");
        String xmlSha256 = Catalogue.sha256Hex(xml.getBytes(StandardCharsets.UTF_8));
        String revision = revision(model);
        String binding = transportBinding(model);
        long now = Instant.now().getEpochSecond();
        JSONObject grant = new JSONObject()
                .put("model", modelName)
                .put("serial", serial)
                .put("firmware", firmware)
                .put("action", action)
                .put("revision", revision)
                .put("transport_binding", binding)
                .put("installation_id", installationId)
                .put("xml_sha256", xmlSha256)
                .put("restore_sha256", "")
                .put("nonce", UUID.randomUUID().toString())
                .put("issued_at", Instant.ofEpochSecond(now).toString())
                .put("expires_at", Instant.ofEpochSecond(now + 300).toString());
        return new JSONObject()
                .put("schema", "wicreset.epson-runtime.v2")
                .put("runtime_contract", "read-service-split.v1")
                .put("scope", action.isEmpty() ? "read" : "service")
                .put("model", modelName)
                .put("serial", serial)
                .put("firmware", firmware)
                .put("action", action)
                .put("revision", revision)
                .put("transport_binding", binding)
                .put("xml", xml)
                .put("sha256", xmlSha256)
                .put("grant", grant)
                .put("profile_id", model.profileId)
                .put("actions", actions)
                .put("private", secret)
                .put("printer_context", context.toJson());
    }

    private static JSONObject bind(JSONObject request) throws Exception {
        IssuedContext context = liveContext(request.optString("printer_context_id", null));
        String serial = request.optString("printer_serial");
        if (!serial.matches("[A-Za-z0-9][A-Za-z0-9._-]{2,63}")) throw new Refusal(400, "printer_serial_invalid");
        if (!context.serial.isEmpty() && !context.serial.equals(serial)) {
            throw new Refusal(409, "printer_context_bound");
        }
        return new JSONObject().put("printer_context",
                issueContext(context.id, context.model, context.modelName, serial).toJson());
    }

    private static String attribute(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
