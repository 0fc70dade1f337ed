package printer.service2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import app.printer.reset.PrintJob;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Validated view of one server envelope for one printer. Every failed check throws IOException
 * "epson_profile_invalid" through require, so a partly built instance is never returned.
 */
public final class PrinterController {
    static final String PROFILE_BUILTIN = "epson.printer.dd4.standard";
    static final int MAX_FILE_BYTES = 2 * 1024 * 1024;
    static final int MAX_ACTIONS = 96;
    static final Set<String> ITEM_TAGS = new HashSet<>(Arrays.asList(
            "service", "memory", "serial", "waste", "information", "status"));
    static final Set<String> FORBIDDEN_TAGS = new HashSet<>(Arrays.asList(
            "keyword", "reset", "write", "instruction", "conversions", "pad_reset",
            "cleaning", "testing", "packet_base64"));

    public final String serial;
    public final String transportBinding;
    public final PrintJob printer;
    public volatile PrinterContext printerContext;
    public final String model;
    public final String firmware;
    public final String revision;
    public final String installationId;
    public final long expiresAt;
    public final JSONArray actions;
    public final String action;
    public final long createdNanos = System.nanoTime();
    public final Element serverProfile;

    public boolean verified;

    public PrinterController(
            JSONObject envelope,
            String expectedModel,
            String expectedSerial,
            String expectedFirmware,
            String expectedAction,
            String expectedInstallationId
    ) throws IOException, JSONException {
        // optString yields an empty string for a missing key, so an envelope without schema or
        // runtime_contract fails here.
        require("wicreset.epson-runtime.v2".equals(envelope.optString("schema"))
                && "read-service-split.v1".equals(envelope.optString("runtime_contract")));
        model = envelope.getString("model");
        serial = envelope.getString("serial");
        firmware = envelope.getString("firmware");
        action = envelope.getString("action");
        // The installation id comes from the caller, not the envelope, and must then match the
        // grant's installation_id below.
        installationId = expectedInstallationId;
        require(model.equals(expectedModel)
                && serial.equals(expectedSerial)
                && firmware.equals(expectedFirmware)
                && action.equals(expectedAction));
        // An empty action means a read-only envelope; any other action needs scope "service". This
        // is the same rule buildRequest uses.
        String expectedScope = action.isEmpty() ? "read" : "service";
        require(expectedScope.equals(envelope.getString("scope")));
        revision = envelope.getString("revision");
        transportBinding = envelope.getString("transport_binding");
        String sha256 = envelope.getString("sha256");
        String dataXml = envelope.getString("xml");
        // Revision and binding must be 64 lowercase hex characters. The size cap counts characters
        // of the XML string, not its UTF-8 bytes.
        require(revision.matches("[a-f0-9]{64}") && transportBinding.matches("[a-f0-9]{64}")
                && sha256.equals(Hashes.sha256Hex(dataXml.getBytes(StandardCharsets.UTF_8)))
                && dataXml.length() <= MAX_FILE_BYTES);
        JSONObject grant = envelope.getJSONObject("grant");
        // Each of these envelope values must be repeated exactly inside the grant.
        for (String key : new String[]{
                "model", "serial", "firmware", "action", "revision", "transport_binding"
        }) {
            require(envelope.getString(key).equals(grant.getString(key)));
        }
        // restore_sha256 must be present in the grant but empty.
        require(expectedInstallationId.matches("[a-f0-9]{64}")
                && expectedInstallationId.equals(grant.getString("installation_id"))
                && sha256.equals(grant.getString("xml_sha256"))
                && grant.getString("restore_sha256").isEmpty());
        // The nonce must have UUID layout with lowercase hex only.
        require(grant.getString("nonce").matches(
                "[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}"));
        long issuedAt = Instant.parse(grant.getString("issued_at")).getEpochSecond();
        expiresAt = Instant.parse(grant.getString("expires_at")).getEpochSecond();
        // The grant must last exactly five minutes and may be issued at most 30 s in the future.
        require(expiresAt - issuedAt == 300L
                && issuedAt <= Instant.now().getEpochSecond() + 30
                && expiresAt > Instant.now().getEpochSecond());
        Element data = ProfileUtils.parseXmlDocument(dataXml);
        require("data".equals(data.getTagName()));
        // The depth, size and forbidden-tag limits cover the whole data tree before any part of it
        // is read.
        checkElementTree(data, 0, new int[1]);
        ArrayList<Element> records = ProfileUtils.getChildElements(
                ProfileUtils.findChildElement(data, "records", true));
        require(records.size() == 1);
        Element record = records.get(0);
        require(model.equals(record.getAttribute("model"))
                && PROFILE_BUILTIN.equals(record.getAttribute("class")));
        Set<String> specs = new LinkedHashSet<>(Arrays.asList(
                record.getAttribute("specs").split("\\s*,\\s*")));
        require(!specs.isEmpty() && specs.size() <= 64);
        String profileId = envelope.optString("profile_id");
        // The profile id becomes an element name below, so it must be a letter followed by at most
        // 63 letters, digits or underscores.
        require(profileId.matches("[A-Za-z][A-Za-z0-9_]{0,63}"));
        JSONObject rawContext = envelope.optJSONObject("printer_context");
        printerContext = rawContext == null
                ? null
                : new PrinterContext(rawContext, model, serial, true);
        if (printerContext != null) {
            require(profileId.equals(printerContext.profileId));
        }
        boolean resetAvailable = envelope.optBoolean("reset_available", false);
        boolean requiresSerial = envelope.optBoolean("free80_protocol_supported", false);
        // If either flag is set, a printer context and a non-empty serial are required.
        require((!resetAvailable && !requiresSerial)
                || (printerContext != null && !serial.isEmpty()));
        require(action.isEmpty() || printerContext != null);
        Document document = data.getOwnerDocument();
        serverProfile = document.createElement(profileId);
        serverProfile.setAttribute("server-profile", profileId);
        // Each device may appear once and only if listed in specs. Each item tag may appear once
        // across all devices; other children are dropped.
        Set<String> seenFields = new HashSet<>();
        Set<String> seenDevices = new HashSet<>();
        // Merge the permitted sections of every listed device into one profile element.
        for (Element device : ProfileUtils.getChildElements(
                ProfileUtils.findChildElement(data, "devices", true))) {
            require(specs.contains(device.getTagName()) && seenDevices.add(device.getTagName()));
            for (Element child : ProfileUtils.getChildElements(device)) {
                if (!ITEM_TAGS.contains(child.getTagName())) {
                    continue;
                }
                require(seenFields.add(child.getTagName()));
                serverProfile.appendChild(child.cloneNode(true));
            }
        }
        // Every listed spec must also have a device.
        require(seenDevices.equals(specs));
        Element service = ProfileUtils.findChildElement(serverProfile, "service", true);
        // Custom read and send commands are rejected, so only the standard transport values below
        // remain.
        require(ProfileUtils.findChildElement(service, "readcmd", false) == null
                && ProfileUtils.findChildElement(service, "sendcmd", false) == null);
        // A missing readlen or sendlen gives -1, which the next check rejects.
        int readLength = (int) ProfileUtils.getLongChild(service, "readlen", -1);
        int sendLength = (int) ProfileUtils.getLongChild(service, "sendlen", -1);
        require((sendLength == 1 || sendLength == 2) && (readLength == 1 || readLength == 2));
        Element defaultElement = ProfileUtils.findChildElement(service, "default", false);
        // A missing default counts as DD4. A present one is trimmed and upper-cased, so "dd4"
        // passes.
        String defaultModel = defaultElement == null
                ? "DD4"
                : ProfileUtils.findChildElement(service, "default", true)
                .getTextContent()
                .trim()
                .toUpperCase(Locale.ROOT);
        require("DD4".equals(defaultModel));
        // Factory must hold exactly two values, each at most 0xff. For example, 18,52 becomes
        // "1234" in the hashed text.
        int[] factoryBytes = ProfileUtils.parseIntList(
                ProfileUtils.findChildElement(service, "factory", true).getTextContent());
        require(factoryBytes.length == 2);
        StringBuilder factoryHex = new StringBuilder();
        for (int value : factoryBytes) {
            require(value <= 0xff);
            factoryHex.append(String.format(Locale.ROOT, "%02x", value));
        }
        // The transport binding is the hash of the communication parameters of the profile.
        String expectedTransport = Hashes.sha256Hex((
                "wicreset.epson-transport.v2\n"
                        + PROFILE_BUILTIN + "\n"
                        + readLength + "\n"
                        + sendLength + "\n"
                        + factoryHex + "\n"
                        + defaultModel + "\n"
        ).getBytes(StandardCharsets.UTF_8));
        // The binding is rebuilt from this profile's own values. A binding made for other lengths,
        // factory bytes or default fails here, and the line order and trailing newline are part of
        // the hashed text.
        require(transportBinding.equals(expectedTransport));
        Element apiData = document.createElement("printer");
        // The prefix and suffix are matched without regard to case. For example, "EPSON L3150
        // Series" becomes "Epson L3150".
        String publicName = "Epson " + model
                .replaceFirst("(?i)^EPSON\\s+", "")
                .replaceFirst("(?i)\\s+Series$", "");
        apiData.setAttribute("title", publicName);
        apiData.setAttribute("short", publicName);
        apiData.setAttribute("model", model);
        apiData.setAttribute("api-model", model);
        apiData.setAttribute("match-aliases", model);
        printer = new PrintJob(apiData, new PrinterProfile(serverProfile));
        // Back-reference from the print job to the controller that validated it.
        printer.controller = this;
        actions = envelope.getJSONArray("actions");
        require(actions.length() <= MAX_ACTIONS);
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < actions.length(); index++) {
            JSONObject item = actions.getJSONObject(index);
            String id = item.getString("id");
            require(ids.add(id) && id.matches(
                    "(?:cleaning:[0-9]+|testing:[0-9]+|status|firmware_info|head_id"
                            + "|backup|restore|read_memory|eeprom_report|clear_error_history|pad_reset)"));
            // changes_printer must agree with the id: cleaning, testing, restore, pad_reset and
            // clear_error_history change the printer.
            boolean changesPrinter = id.startsWith("cleaning:")
                    || id.startsWith("testing:")
                    || Arrays.asList("restore", "pad_reset", "clear_error_history").contains(id);
            require(item.getBoolean("changes_printer") == changesPrinter
                    && item.get("requires_usb") instanceof Boolean
                    && item.getInt("display_level") >= 0
                    && item.getInt("display_level") <= 3);
            // These values are unused here; reading them makes a missing key throw JSONException.
            item.getString("choice_kind");
            item.getString("label");
        }
        Object privateValue = envelope.get("private");
        // A read envelope must carry an empty object or empty array as private. A service envelope
        // needs an object and exactly one action, which is the requested one.
        if (action.isEmpty()) {
            require((privateValue instanceof JSONObject
                    && ((JSONObject) privateValue).length() == 0)
                    || (privateValue instanceof JSONArray
                    && ((JSONArray) privateValue).length() == 0));
        } else {
            require(privateValue instanceof JSONObject
                    && actions.length() == 1 && ids.contains(action));
        }
    }

    public static void require(boolean value) throws IOException {
        if (!value) {
            throw new IOException("epson_profile_invalid");
        }
    }

    public static JSONObject buildRequest(
            String model,
            String serial,
            String firmware,
            String action
    ) throws JSONException {
        // The action key is present only for service requests.
        JSONObject request = new JSONObject()
                .put("runtime_contract", "read-service-split.v1")
                .put("scope", action.isEmpty() ? "read" : "service")
                .put("printer_model", model)
                .put("printer_serial", serial)
                .put("firmware", firmware);
        if (!action.isEmpty()) {
            request.put("action", action);
        }
        return request;
    }

    // Limits depth and size of the tree and rejects namespaced or forbidden elements.
    public static void checkElementTree(Element element, int depth, int[] elementCount)
            throws IOException {
        // The pre-increment counts this element before the check, so the shared counter allows at
        // most 50,000 elements. The root is depth 0, so at most 33 levels pass.
        require(depth <= 32 && ++elementCount[0] <= 50_000
                && !element.getTagName().contains(":"));
        String name = element.getTagName();
        require(!FORBIDDEN_TAGS.contains(name));
        for (Element child : ProfileUtils.getChildElements(element)) {
            checkElementTree(child, depth + 1, elementCount);
        }
    }

    public final boolean hasAction(String id) {
        for (int index = 0; index < actions.length(); index++) {
            // The constructor already read every entry with getJSONObject, so optJSONObject finds
            // an object here.
            if (id.equals(actions.optJSONObject(index).optString("id"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two envelopes must describe the same printer, grant and profile. Their contexts must be both
     * absent or both present, and when present they must match.
     */
    public final void requireMatching(PrinterController other) throws IOException {
        require(model.equals(other.model)
                && serial.equals(other.serial)
                && firmware.equals(other.firmware)
                && revision.equals(other.revision)
                && transportBinding.equals(other.transportBinding)
                && installationId.equals(other.installationId)
                && ((PrinterProfile) printer.profile).describe()
                .equals(((PrinterProfile) other.printer.profile).describe()));
        require((printerContext == null) == (other.printerContext == null));
        if (printerContext != null) {
            printerContext.requirePrinterMatch(other.printerContext);
        }
    }

    // Usable once, while the grant is valid and within five minutes of creation.
    public final void verifyFreshness() throws IOException {
        // The monotonic nanoTime check still holds if the wall clock changes; 300_000_000_000 ns
        // is 300 s. verified is set only after the checks pass.
        require(!verified && expiresAt > Instant.now().getEpochSecond()
                && System.nanoTime() - createdNanos < 300_000_000_000L);
        verified = true;
    }
}
