package printer.service;

import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import app.billing.PurchaseApi;

import concurrent.CallbackContext;
import concurrent.Binding;
import concurrent.Session;

import printer.service2.PrinterController;
import printer.service2.PrinterContext;
import printer.service2.PrinterProfile;
import printer.service2.ProfileUtils;
import printer.service2.ServiceProfile;
import printer.service2.ValueSnapshot;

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
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class ServiceHelper {
    public static int readObjectHeader(Parcel parcel) {
        int header = parcel.readInt();
        int size = readObjectSize(parcel, header);
        int start = parcel.dataPosition();
        // Only the low 16 bits are compared. Any upper half passes here, because it was already
        // taken as the size.
        if (((char) header) != 20293) {
            throw new ParcelParseException("Expected object header. Got 0x" + Integer.toHexString(header), parcel);
        }
        // The end position is returned so the caller can pass it to checkReadEnd. A negative or
        // wrapped sum lands below the start and is rejected, as is an end past the parcel's data.
        int end = size + start;
        if (end < start || end > parcel.dataSize()) {
            throw new ParcelParseException("Size read is invalid start=" + start + " end=" + end, parcel);
        }
        return end;
    }

    public static void checkObjectSize(Parcel parcel, int header, int expectedSize) {
        // Fixed-width fields must declare exactly the expected size. readBoolean and readInt
        // require 4.
        int size = readObjectSize(parcel, header);
        if (size == expectedSize) {
            return;
        }
        throw new ParcelParseException("Expected size " + expectedSize + " got " + size
                + " (0x" + Integer.toHexString(size) + ")", parcel);
    }

    public static void checkNotNullElements(Object[] array, int count) {
        // Only the first count entries are checked. The message names the first null index.
        for (int index = 0; index < count; index++) {
            if (array[index] == null) {
                throw new NullPointerException("at index " + index);
            }
        }
    }

    /**
     * Null equals only null. Otherwise the first argument's equals decides.
     */
    public static boolean safeEquals(Object a, Object b) {
        if (a != null) {
            return a.equals(b);
        }
        return b == null;
    }

    public static JSONObject buildPrinterJson(PrinterController profile, PrinterProfile printerProfile) throws JSONException {
        return new JSONObject()
                .put("printer_model", profile.model)
                .put("printer_serial", profile.serial)
                .put("profile_id", printerProfile.serverProfile)
                .put("source_class", "epson.printer.dd4.standard")
                .put("revision", profile.revision)
                .put(
                        "factory",
                        new JSONArray(printerProfile.factory))
                .put("read_width", printerProfile.readLength)
                .put("lower", printerProfile.lowerAddress)
                .put("upper", printerProfile.upperAddress);
    }

    public static void throwIfNull(Object value) {
        if (value == null) {
            NullPointerException error = new NullPointerException();
            trimStackTrace(error);
            throw error;
        }
    }

    /**
     * The message reads "<name> must not be null", with this class's frames removed from the
     * trace.
     */
    public static void throwIfNullWithMessage(Object value, String name) {
        if (value == null) {
            NullPointerException error = new NullPointerException(name.concat(" must not be null"));
            trimStackTrace(error);
            throw error;
        }
    }

    public static void throwIfNullParameter(Object value, String parameter) {
        if (value == null) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String name = ServiceHelper.class.getName();
            int frame = 0;
            // The first loop skips frames above this class, such as getStackTrace itself. The
            // second skips every frame of this class, so the next frame is the caller that passed
            // the null.
            while (!stackTrace[frame].getClassName().equals(name)) {
                frame++;
            }
            while (stackTrace[frame].getClassName().equals(name)) {
                frame++;
            }
            StackTraceElement caller = stackTrace[frame];
            NullPointerException error = new NullPointerException("Parameter specified as non-null is null: method "
                    + caller.getClassName() + "." + caller.getMethodName() + ", parameter " + parameter);
            trimStackTrace(error);
            throw error;
        }
    }

    // Drops this class's own frames from the top of the stack trace.
    public static void trimStackTrace(NullPointerException error) {
        String name = ServiceHelper.class.getName();
        StackTraceElement[] stackTrace = error.getStackTrace();
        int length = stackTrace.length;
        // This holds the last frame of this class. If there is none it stays -1 and the whole
        // trace is kept. For example, frames [helper, helper, caller] keep only [caller].
        int lastOwnFrame = -1;
        for (int index = 0; index < length; index++) {
            if (name.equals(stackTrace[index].getClassName())) {
                lastOwnFrame = index;
            }
        }
        error.setStackTrace(Arrays.copyOfRange(stackTrace, lastOwnFrame + 1, length));
    }

    /**
     * The field's payload is skipped without being read, using the size in its header.
     */
    public static void skipField(Parcel parcel, int header) {
        int size = readObjectSize(parcel, header);
        parcel.setDataPosition(parcel.dataPosition() + size);
    }

    public static Parcelable readParcelable(Parcel parcel, int header, Parcelable.Creator creator) {
        int size = readObjectSize(parcel, header);
        int start = parcel.dataPosition();
        // A zero-size field means null. No payload is read.
        if (size == 0) {
            return null;
        }
        Parcelable parcelable = (Parcelable) creator.createFromParcel(parcel);
        // The position is reset to start plus size whatever the creator consumed, so extra bytes
        // inside the field are skipped.
        parcel.setDataPosition(start + size);
        return parcelable;
    }

    public static String readString(Parcel parcel, int header) {
        int size = readObjectSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        String value = parcel.readString();
        parcel.setDataPosition(start + size);
        return value;
    }

    public static Object[] readTypedArray(Parcel parcel, int header, Parcelable.Creator creator) {
        int size = readObjectSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        Object[] array = parcel.createTypedArray(creator);
        parcel.setDataPosition(start + size);
        return array;
    }

    public static void checkReadEnd(Parcel parcel, int end) {
        // The position must equal the end exactly, so reading too little also throws, not just
        // reading too much.
        if (parcel.dataPosition() == end) {
            return;
        }
        throw new ParcelParseException("Overread allowed size end=" + end, parcel);
    }

    public static PrinterController loadPrinter(
            PurchaseApi client,
            String model,
            String serial,
            String firmware,
            String service,
            String deviceId,
            PrinterContext context)
            throws PackageManager.NameNotFoundException,
                    IOException,
                    InterruptedException,
                    URISyntaxException,
                    InvalidAlgorithmParameterException,
                    InvalidKeyException,
                    KeyStoreException,
                    NoSuchAlgorithmException,
                    NoSuchProviderException,
                    SignatureException,
                    UnrecoverableKeyException,
                    CertificateException,
                    InvalidKeySpecException,
                    InvalidParameterSpecException,
                    JSONException {
        JSONObject response = fetchProfile(client, model, serial, firmware, service, deviceId, context);
        PrinterController result = new PrinterController(
                response,
                model,
                serial,
                firmware,
                service,
                deviceId
        );
        // When a context is passed, the response must carry one too, and it takes over the passed
        // context's state.
        if (context != null) {
            if (result.printerContext == null) {
                throw new IOException("printer_context_required");
            }
            result.printerContext.copyFrom(context);
        }
        return result;
    }

    public static Boolean watchFlag;
    public static Boolean cnGoogleFlag;
    public static Boolean extraFeatureFlag;
    public static Boolean spareFeatureFlag;

    public static boolean isWearDevice(android.content.Context context) {
        android.content.pm.PackageManager pm = context.getPackageManager();
        // Both feature flags are cached in static fields on first use and never re-read. The
        // result needs the watch flag, the cn.google flag and API level 30 or later.
        if (watchFlag == null) {
            watchFlag = pm.hasSystemFeature("android.hardware.type.watch");
        }
        boolean watch = watchFlag;
        if (cnGoogleFlag == null) {
            cnGoogleFlag = context.getPackageManager().hasSystemFeature("cn.google");
        }
        boolean cnGoogle = cnGoogleFlag;
        return watch && cnGoogle && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R;
    }

    public static String interleaveStrings(String first, String second) {
        // The first string must be the same length as the second or one longer. For example, "ace"
        // and "bd" give "abcde", and two empty strings give "".
        int delta = first.length() - second.length();
        if (delta < 0 || delta > 1) {
            throw new IllegalArgumentException("Invalid input received");
        }
        StringBuilder result = new StringBuilder(first.length() + second.length());
        for (int i = 0; i < first.length(); i++) {
            result.append(first.charAt(i));
            if (second.length() > i) {
                result.append(second.charAt(i));
            }
        }
        return result.toString();
    }

    public static ServiceProfile buildReadResult(PrinterController current, PrinterController recheck, ValueSnapshot snapshot)
            throws IOException, JSONException {
        recheck.requireMatching(current);
        var state = recheck.serverProfile;
        var knownPages = current.actions;
        var latestProfile = (PrinterProfile) snapshot.owner.profile;
        // The profile in the snapshot must have the same identity as the one the recheck was built
        // from. Otherwise the read result would mix two profiles.
        if (!latestProfile.describe().equals(((PrinterProfile) recheck.printer.profile).describe())) {
            throw new IOException("service_profile_changed");
        }

        JSONObject printer = buildPrinterJson(recheck, latestProfile);
        printer.put("schema", "wicreset.android-service.read.v1");
        JSONObject status = null;
        var statusNode = ProfileUtils.findChildElement(state, "status", false);
        var informationNode = ProfileUtils.findChildElement(state, "information", false);
        // Status is built only when the status node and information/status are both present.
        // Otherwise it stays null, which also turns off nozzle, cleaning and clear-errors below.
        if (statusNode != null
                && informationNode != null
                && ProfileUtils.findChildElement(informationNode, "status", false) != null) {
            var groups = new JSONObject();
            var states = new JSONObject();
            var groupsNode = ProfileUtils.findChildElement(statusNode, "groups", true);
            // The state and error groups are looked up with the required flag set, while level is
            // looked up with it unset. A missing code becomes -1.
            for (var groupName : new String[] {"state", "error"}) {
                var groupNode = ProfileUtils.findChildElement(groupsNode, groupName, true);
                groups.put(
                        groupName,
                        new JSONObject()
                                .put("name", getChildText(groupNode, "name"))
                                .put("code", ProfileUtils.getLongChild(groupNode, "code", -1L)));
            }
            var levelNode = ProfileUtils.findChildElement(groupsNode, "level", false);
            if (levelNode != null) {
                groups.put(
                        "level",
                        new JSONObject()
                                .put("name", getChildText(levelNode, "name"))
                                .put("code", ProfileUtils.getLongChild(levelNode, "code", -1L)));
            }
            for (var stateNode : ProfileUtils.getChildElements(ProfileUtils.findChildElement(statusNode, "states", true))) {
                // States are keyed by their code as a string. A repeated code replaces the earlier
                // type.
                states.put(
                        Long.toString(ProfileUtils.getLongChild(stateNode, "code", -1L)),
                        getChildText(stateNode, "type"));
            }
            status = new JSONObject().put("groups", groups).put("states", states);
            var colors = new JSONArray();
            var colorsNode = ProfileUtils.findChildElement(statusNode, "colors", false);
            if (colorsNode != null) {
                for (var colorNode : ProfileUtils.getChildElements(colorsNode)) {
                    colors.put(
                            new JSONObject()
                                    .put("name", getChildText(colorNode, "name"))
                                    .put("type", getChildText(colorNode, "type"))
                                    .put("code", ProfileUtils.getLongChild(colorNode, "code", -1L)));
                }
            }
            status.put("colors", colors);
        }

        var history = new JSONArray();
        var report = informationNode == null ? null : ProfileUtils.findChildElement(informationNode, "report", false);
        if (report != null) {
            for (var reportNode : ProfileUtils.getChildElements(report)) {
                // Only fatals entries are kept. Each may contain only name, filter and registers
                // children and exactly one registers, or the whole profile is rejected.
                if (!reportNode.getTagName().equals("fatals")) {
                    continue;
                }
                Node registers = null;
                var valid = true;
                for (var fieldNode : ProfileUtils.getChildElements(reportNode)) {
                    valid = valid
                            && Arrays.asList("name", "filter", "registers").contains(fieldNode.getTagName());
                    if (fieldNode.getTagName().equals("registers")) {
                        if (registers != null) {
                            valid = false;
                        }
                        registers = fieldNode;
                    }
                }
                if (!valid || registers == null) {
                    throw new IOException("service_profile_invalid");
                }
                var type = getChildText(reportNode, "filter");
                // Any filter outside this list is reported as GENERAL.
                if (!Arrays.asList("PRINTER", "SCANNER", "GENERAL", "BATTERY", "CARTRIDGE", "MAINTENANCE").contains(type)) {
                    type = "GENERAL";
                }
                history.put(
                        new JSONObject()
                                .put("type", type)
                                .put(
                                        "registers",
                                        new JSONArray(ProfileUtils.parseIntList(registers.getTextContent()))));
            }
        }

        var registryClean = new ArrayList<JSONObject>();
        var nozzleAction = "";
        var colorAction = "";
        for (var i = 0; i < knownPages.length(); i++) {
            var page = knownPages.getJSONObject(i);
            // Pages that need USB are never offered as actions.
            if (page.getBoolean("requires_usb")) {
                continue;
            }
            var actionId = page.getString("id");
            var choiceKind = page.getString("choice_kind");
            if (actionId.startsWith("cleaning:")
                    && choiceKind.equals("cleaning")) {
                registryClean.add(page);
            }
            // Labels are matched case-insensitively. A second nozzle or color test page makes the
            // profile invalid rather than silently picking one.
            if (actionId.startsWith("testing:")
                    && page.getString("label").equalsIgnoreCase("Test dysz")) {
                if (!nozzleAction.isEmpty()) {
                    throw new IOException("service_profile_invalid");
                }
                nozzleAction = actionId;
            }
            if (actionId.startsWith("testing:")
                    && page.getString("label").equalsIgnoreCase("Test kolorów")) {
                if (!colorAction.isEmpty()) {
                    throw new IOException("service_profile_invalid");
                }
                colorAction = actionId;
            }
        }
        var cleaningActions = new JSONArray();
        // Only the last three cleaning pages are used, in page order. With five collected, indices
        // 2, 3 and 4 are taken.
        for (
                var i = Math.max(0, registryClean.size() - 3); i < registryClean.size(); i++) {
            var labelText = registryClean.get(i).optString("label").toLowerCase(Locale.ROOT);
            var level = "level";
            // Keywords are checked in this order, so a label matching several takes the first
            // level. A label matching none keeps "level".
            if (labelText.contains("delikatne") || labelText.contains("gentle")) {
                level = "gentle";
            } else if (labelText.contains("standardowe") || labelText.contains("normal")) {
                level = "normal";
            } else if (labelText.contains("medium") || labelText.contains("średnie")) {
                level = "medium";
            } else if (labelText.contains("intensywne") || labelText.contains("strong") || labelText.contains("powerful")) {
                level = "strong";
            }
            cleaningActions.put(
                    new JSONObject().put("id", registryClean.get(i).getString("id")).put("label", level));
        }
        printer.put("status", status == null ? JSONObject.NULL : status)
                .put("history", history)
                .put(
                        "actions",
                        new JSONObject()
                                .put("nozzle", status != null && !nozzleAction.isEmpty())
                                .put(
                                        "cleaning",
                                        status == null ? new JSONArray() : cleaningActions)
                                .put(
                                        "clear_errors",
                                        status != null
                                                && recheck.hasAction("clear_error_history")
                                                && history.length() > 0));
        var result = new ServiceProfile(printer, snapshot);
        result.printerSession = recheck;
        result.statusText = nozzleAction;
        result.detailText = colorAction;
        result.active = recheck.hasAction("eeprom_report");
        result.clearErrors = status != null && recheck.hasAction("clear_error_history");
        return result;
    }

    public static String getChildText(Element element, String tag) throws IOException {
        // The child is looked up with the required flag set, and surrounding whitespace is removed
        // from its text.
        return ProfileUtils.findChildElement(element, tag, true).getTextContent().trim();
    }

    public static boolean readBoolean(Parcel parcel, int header) {
        checkObjectSize(parcel, header, 4);
        return parcel.readInt() != 0;
    }

    public static int readInt(Parcel parcel, int header) {
        checkObjectSize(parcel, header, 4);
        return parcel.readInt();
    }

    // The size sits in the header's upper half unless it is 0xffff, in which case a separate int follows.
    public static int readObjectSize(Parcel parcel, int header) {
        // A header whose upper 16 bits are all ones means the size follows as a separate int.
        // Otherwise the upper half is the size, read unsigned as 0 to 65534. For example,
        // 0x00080003 gives 8, while 0xFFFF0003 consumes one more int.
        return (header & (~0xffff)) != 0xffff0000
                ? (char) (header >> 16)
                : parcel.readInt();
    }

    public static void refreshProfile(PurchaseApi client, ValueSnapshot snapshot)
            throws PackageManager.NameNotFoundException,
                    IOException,
                    InterruptedException,
                    URISyntaxException,
                    InvalidAlgorithmParameterException,
                    InvalidKeyException,
                    KeyStoreException,
                    NoSuchAlgorithmException,
                    NoSuchProviderException,
                    SignatureException,
                    UnrecoverableKeyException,
                    CertificateException,
                    InvalidKeySpecException,
                    InvalidParameterSpecException,
                    JSONException {
        var current = (PrinterController) snapshot.owner.controller;
        // Binding runs only when there is a context and a known serial. A context already tied to
        // a different serial is rejected.
        if (current != null && current.printerContext != null && !snapshot.name.isEmpty()) {
            var shared = current.printerContext;
            if (!shared.printerSerial.isEmpty()) {
                if (!shared.printerSerial.equals(snapshot.name)) {
                    throw new IOException("printer_context_printer_mismatch");
                }
            } else {
                shared.requireNotExpired();
                // The server binds the unbound context to this serial. The bound copy keeps the
                // existing tokens and replaces the context only after checkState passes.
                var response = client.request(
                        "printers/context/bind",
                        new JSONObject()
                                .put("printer_context_id", shared.contextId)
                                .put("printer_serial", snapshot.name));
                var bound = new PrinterContext(
                        response.getJSONObject("printer_context"),
                        (String) snapshot.owner.modelName,
                        snapshot.name,
                        true);
                bound.setTokens(shared.token, shared.tokenSecret);
                PrinterController.require(
                        current.printerContext != null
                                && current.model.equals(bound.printerModel)
                                && !bound.printerSerial.isEmpty()
                                && (current.printerContext.printerSerial.isEmpty() || current.printerContext.printerSerial.equals(bound.printerSerial)));
                bound.setTokens(current.printerContext.token, current.printerContext.tokenSecret);
                current.printerContext = bound;
            }
        }

        // The profile is read again because the binding above may have replaced its context.
        // Nothing is reloaded while the context's expiresAt is still in the future.
        current = (PrinterController) snapshot.owner.controller;
        if (current == null || current.printerContext == null || current.printerContext.expiresAt > Instant.now().getEpochSecond()) {
            return;
        }

        var refreshed = loadPrinter(
                client,
                (String) snapshot.owner.modelName,
                snapshot.name,
                current.firmware,
                "",
                current.installationId,
                current.printerContext);
        // The reload is accepted only if revision, profile version and profile identity are all
        // unchanged. Otherwise the holder keeps the old profile.
        if (!refreshed.revision.equals(current.revision)
                || !refreshed.transportBinding.equals(current.transportBinding)
                || !((PrinterProfile) refreshed.printer.profile)
                        .describe()
                        .equals(((PrinterProfile) snapshot.owner.profile).describe())) {
            throw new IOException("service_profile_changed");
        }
        snapshot.owner.controller = refreshed;
    }

    public static JSONObject fetchProfile(
            PurchaseApi client,
            String model,
            String serial,
            String firmware,
            String service,
            String deviceId,
            PrinterContext context)
            throws PackageManager.NameNotFoundException,
                    IOException,
                    InterruptedException,
                    URISyntaxException,
                    InvalidAlgorithmParameterException,
                    InvalidKeyException,
                    KeyStoreException,
                    NoSuchAlgorithmException,
                    NoSuchProviderException,
                    SignatureException,
                    UnrecoverableKeyException,
                    CertificateException,
                    InvalidKeySpecException,
                    InvalidParameterSpecException,
                    JSONException {
        JSONObject result;
        var current = context;
        // An expired context is renewed first with an empty service, and state is copied from the
        // old context into the new one. If no service was asked for, that response is returned as
        // is.
        if (current != null && current.expiresAt <= Instant.now().getEpochSecond()) {
            var refreshed = client.request(
                    "epson/profile",
                    PrinterController.buildRequest(model, serial, firmware, ""));
            var refreshedProfile = new PrinterController(refreshed, model, serial, firmware, "", deviceId);
            if (refreshedProfile.printerContext == null) {
                throw new IOException("printer_context_required");
            }
            refreshedProfile.printerContext.copyFrom(context);
            current = refreshedProfile.printerContext;
            if (service.isEmpty()) {
                return refreshed;
            }
        }

        result = PrinterController.buildRequest(model, serial, firmware, service);
        if (current != null) {
            current.requireNotExpired();
            // The context must belong to the same model and serial as the request.
            if (!model.equals(current.printerModel) || !serial.equals(current.printerSerial)) {
                throw new IOException("printer_context_printer_mismatch");
            }
            result.put("printer_context_id", current.contextId);
        } else if (!service.isEmpty()) {
            throw new IOException("printer_context_required");
        }
        return client.request("epson/profile", result);
    }

    public abstract boolean setCallback(Binding binding, CallbackContext callback);

    public abstract boolean compareAndSetValue(Binding binding, Object expected, Object update);

    public abstract boolean compareAndSetSession(Binding binding, Session expected, Session update);

    public abstract void setNext(Session session, Session next);

    public abstract void setThread(Session session, Thread thread);
}
