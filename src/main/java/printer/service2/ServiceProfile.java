/*
 * Validates a service profile received as JSON against the connected printer and holds the parsed
 * result alongside mutable session fields. The constructor checks schema, model, serial and
 * profile id against portRoot and its owner's profile, then builds the status, history and
 * cleaning actions, collecting every history register into registerSet. The static helpers
 * parseBoundedInt, readIntArray and require are shared with the entry classes. Any failed check
 * throws IOException with one fixed message, so callers cannot tell which rule failed.
 */
package printer.service2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServiceProfile {
    public final String printerModel;
    public final String printerSerial;
    public final String profileId;
    public final String revision;
    public final PrinterProfile profile;
    public final PrinterStatus status;
    public final boolean nozzleCheck;
    public boolean clearErrors;
    public final ArrayList<CleaningAction> cleaningActions = new ArrayList<>();
    public final LinkedHashSet registerSet = new LinkedHashSet();
    public final ArrayList history = new ArrayList();
    public PrinterController printerSession;
    public boolean active;
    public boolean paused;
    public String statusText = "";
    public String detailText = "";

    public ServiceProfile(JSONObject value, ValueSnapshot portRoot)
            throws IOException, JSONException {
        require("wicreset.android-service.read.v1".equals(value.getString("schema")));
        printerModel = value.getString("printer_model");
        printerSerial = value.getString("printer_serial");
        profileId = value.getString("profile_id");
        revision = value.getString("revision");
        profile = (PrinterProfile) portRoot.owner.profile;
        // Model names are compared after normalizeModelName on both sides; serial and profile id
        // must match exactly, and revision must be 64 lowercase hex characters.
        require(ProfileUtils.normalizeModelName(printerModel)
                .equals(ProfileUtils.normalizeModelName((String) portRoot.owner.modelName))
                && printerSerial.equals(portRoot.name)
                && profileId.equals(profile.serverProfile)
                && revision.matches("[0-9a-f]{64}"));
        checkProfileMatch(value, profile);

        status = value.isNull("status") ? null
                : new PrinterStatus(value.getJSONObject("status"));
        JSONArray historyArray = value.getJSONArray("history");
        require(historyArray.length() <= 64);
        for (int i = 0; i < historyArray.length(); i++) {
            HistoryEntry entry = new HistoryEntry(historyArray.getJSONObject(i), profile);
            history.add(entry);
            // registerSet is a LinkedHashSet, so a register named by several entries is kept once,
            // in first-seen order, and the cap of 256 below counts distinct addresses.
            for (int register : entry.registers) registerSet.add(register);
        }
        require(registerSet.size() <= 256);

        JSONObject actions = value.getJSONObject("actions");
        nozzleCheck = actions.getBoolean("nozzle");
        clearErrors = actions.getBoolean("clear_errors");
        JSONArray cleaningArray = actions.getJSONArray("cleaning");
        require(cleaningArray.length() <= 3);
        HashSet cleaningIds = new HashSet();
        for (int i = 0; i < cleaningArray.length(); i++) {
            CleaningAction action = new CleaningAction(cleaningArray.getJSONObject(i));
            // HashSet.add returns false on a repeat, so two cleaning entries with the same id
            // fail.
            require(cleaningIds.add(action.actionId));
            cleaningActions.add(action);
        }
        // Any action needs a status section; a profile whose status is null may carry no actions
        // at all.
        require(status != null || (!nozzleCheck && !clearErrors && cleaningActions.isEmpty()));

        // Clearing errors needs at least one register, and none may be an address the profile
        // already uses or one of its serial addresses.
        if (clearErrors) {
            require(!registerSet.isEmpty());
            for (Iterator iterator = registerSet.iterator(); iterator.hasNext();) {
                int address = (Integer) iterator.next();
                require(!profile.usedAddresses.contains(address));
                for (int wideRegister : profile.serial) require(address != wideRegister);
            }
        }

        String[] forbidden = new String[]{
                "keyword", "addresses", "packets", "reset", "profile_xml", "xml"
        };
        // Any of these keys at the top level rejects the profile.
        for (int i = 0; i < 6; i++) require(!value.has(forbidden[i]));
    }

    public boolean hasAction(String actionId) {
        if (actionId.equals("nozzle")) return nozzleCheck;
        if (actionId.equals("colour")) {
            // detailText starts empty, so colour stays unavailable until something fills it in.
            return status != null && !detailText.isEmpty();
        }
        if (actionId.equals("clear_errors")) return clearErrors;
        for (CleaningAction action : cleaningActions) {
            if (action.actionId.equals(actionId)) return true;
        }
        return false;
    }

    public static void checkProfileMatch(JSONObject value, PrinterProfile profile)
            throws IOException, JSONException {
        // Read width, address bounds and the two-byte factory value, each byte 0..255, must equal
        // the profile's own values.
        require("epson.printer.dd4.standard".equals(value.getString("source_class"))
                && value.getInt("read_width") == profile.readLength
                && value.getInt("lower") == profile.lowerAddress
                && value.getInt("upper") == profile.upperAddress
                && Arrays.equals(readIntArray(value.getJSONArray("factory"), 2, 2, 0xFF),
                profile.factory));
    }

    public static int parseBoundedInt(int max, Object raw) throws IOException {
        require(raw instanceof Number);
        double numeric = ((Number) raw).doubleValue();
        // Rejects NaN, infinities, negatives, values above max and fractions: 3.0 returns 3, while
        // 3.5 fails.
        require(Double.isFinite(numeric) && numeric >= 0 && numeric <= max
                && numeric == Math.rint(numeric));
        return (int) numeric;
    }

    public static int[] readIntArray(JSONArray array, int minimum, int maximum, int fieldMax)
            throws IOException, JSONException {
        // The length must lie within minimum..maximum inclusive, and the same fieldMax bound
        // applies to every element.
        require(array.length() >= minimum && array.length() <= maximum);
        int[] values = new int[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = parseBoundedInt(fieldMax, array.get(i));
        }
        return values;
    }

    public static void require(boolean condition) throws IOException {
        if (!condition) throw new IOException("service_profile_invalid");
    }
}
