/*
 * Static helpers grouped by concern: logging gated by Log.isLoggable, predicates over order JSON,
 * label lookup that maps text through a cached asset table to string resources, a
 * Wi-Fi-without-VPN test, length-prefixed Parcel writers, and index checks with formatted
 * messages. The Parcel writers share one header protocol: beginHeader reserves a length slot and
 * returns the payload start, and finishHeader back-fills that slot, so each begin must be paired
 * with a finish after the payload is written. labelCache is static state filled by localize under
 * the class lock.
 */
package app.reset;

import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Function;

import org.json.JSONObject;

import printer.service2.ProfileUtils;
import text.TemplateFormat;

public abstract class AppUtils {

    // <editor-fold defaultstate="collapsed" desc="Fields">
    public static java.util.HashMap labelCache;
    public static Boolean cachedFlag;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Log helpers">
    public static void logDebug(String tag, String message, Object arg) {
        // The prefixed tag is what isLoggable checks, and String.format with the single argument
        // runs only when debug logging is enabled for that tag.
        String tagName = "TRuntime.".concat(tag);
        if (Log.isLoggable(tagName, Log.DEBUG)) {
            Log.d(tagName, String.format(message, arg));
        }
    }

    public static void logError(String tag, String message, Exception error) {
        String tagName = "TRuntime.".concat(tag);
        if (Log.isLoggable(tagName, Log.ERROR)) {
            Log.e(tagName, message, error);
        }
    }// </editor-fold>

    public static void assertLastItem(List list, androidx.lifecycle.i_2 source, androidx.lifecycle.f_2 event, androidx.lifecycle.h_2 target) {
        if (list == null) {
            return;
        }

        int lastItemIndex = list.size() - 1;
        if (lastItemIndex >= 0) {
            androidx.lifecycle.a_2 last = (androidx.lifecycle.a_2) list.get(lastItemIndex);
            throw null;
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Order checks">
    public static boolean isPurchased(JSONObject order) {
        // All four conditions must hold; optString yields "" for a missing field, so a missing key
        // fails the 12-character uppercase-alphanumeric match.
        return !isRefundedOrRevoked(order)
                && "PURCHASED".equals(order.optString("purchase_state"))
                && order.optBoolean("google_acknowledged")
                && order.optString("key").matches("[A-Z0-9]{12}");
    }

    public static boolean isSamePrinter(JSONObject order, String model, String serial) {
        // An empty serial never matches, even when the order's serial is also missing and reads as
        // ""; models are compared only after both are normalized.
        return !serial.isEmpty()
                && serial.equals(order.optString("printer_serial"))
                && ProfileUtils.normalizeModelName(model).equals(
                ProfileUtils.normalizeModelName(order.optString("printer_model")));
    }

    public static boolean isRefundedOrRevoked(JSONObject order) {
        String purchaseState = order.optString("purchase_state");
        // Because && binds tighter than ||, the last three tests form one group. Example:
        // purchase_state "PURCHASED", can_purchase_again true, repeat_allowed false, reset_state
        // "used" gives true.
        return "CANCELLED".equals(purchaseState)
                || "REFUNDED".equals(purchaseState)
                || "revoked".equals(order.optString("reset_state"))
                || order.optBoolean("can_purchase_again")
                && !order.optBoolean("repeat_allowed")
                && "used".equals(order.optString("reset_state"));
    }// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Localized strings">
    public static String localize(pro.wicreset.android.MainActivity a, String value) {
        java.util.HashMap labels;

        // The class lock lets only one thread load the asset; the map is completely filled before
        // being stored in labelCache, so later callers see it complete.
        synchronized (AppUtils.class) {
            labels = labelCache;
            if (labels == null) {
                labels = new java.util.HashMap<>();
                // The read is capped at 128 KiB; any exception is swallowed, keeping whatever
                // entries were added before it.
                try (java.io.InputStream input = a.getAssets().open("report-labels.json")) {
                    JSONObject source = new JSONObject(new String(
                            ProfileUtils.readLimitedResponse(input, 128 * 1024), StandardCharsets.UTF_8
                    ));
                    java.util.Iterator<String> iterator = source.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        labels.put(key, source.getString(key));
                    }
                } catch (Exception ignored) {
                }
                labelCache = labels;
            }
        }

        // An exact table hit wins only if the named resource exists in this package; getIdentifier
        // returns 0 otherwise and the text falls through to splitting.
        String resourceName = (String) labels.get(value);
        if (resourceName != null) {
            int resourceId = a.getResources().getIdentifier(
                    resourceName, "string", a.getPackageName()
            );
            if (resourceId != 0) {
                return a.getString(resourceId);
            }
        }
        // Example: "Ink  %-% Black " becomes "Ink · Black", since "%-%" and " % " turn into the
        // separator, whitespace runs collapse and ends are trimmed.
        String source = value
                .replace("%-%", " · ")
                .replace(" % ", " · ")
                .replaceAll("\\s+", " ")
                .trim();
        // Each segment is localized separately and rejoined, so "Ink · Black" becomes
        // localize("Ink") + " · " + localize("Black").
        if (source.contains(" · ")) {
            String[] parts = source.split(" · ");
            for (int i = 0; i < parts.length; i++) {
                parts[i] = localize(a, parts[i]);
            }
            return String.join(" · ", parts);
        }
        // The separator must come after at least one character and the text must end with ")".
        // Example: "Waste pad (left)" gives localize("Waste pad") + " (" + localize("left") + ")".
        int detailSeparator = source.indexOf(" (");
        if (detailSeparator <= 0 || !source.endsWith(")")) {
            return source;
        }
        String base = localize(a, source.substring(0, detailSeparator));
        String detail = localize(
                a, source.substring(detailSeparator + 2, source.length() - 1)
        );
        return base + " (" + detail + ")";
    }// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Network checks">
    public static boolean isWifiWithoutVpn(Network network, Function capabilitiesFor) {
        // A null network or null capabilities gives false, and Wi-Fi carrying a VPN also gives
        // false.
        if (network == null) {
            return false;
        }
        NetworkCapabilities networkCapabilities = (NetworkCapabilities) capabilitiesFor.apply(network);
        return networkCapabilities != null
                && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                && !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Parcel writers">
    public static void writeParcelable(Parcel parcel, int targetId, Parcelable value, int flags) {
        // A null value writes nothing at all, not even a header.
        if (value == null) {
            return;
        }
        int headerPos = beginHeader(parcel, targetId);
        value.writeToParcel(parcel, flags);
        finishHeader(parcel, headerPos);
    }

    public static void writeString(Parcel parcel, int id, String value) {
        if (value == null) return;
        int headerPos = beginHeader(parcel, id);
        parcel.writeString(value);
        finishHeader(parcel, headerPos);
    }

    /**
     * Layout: header, element count, then per element either 0 for null or a length slot followed
     * by the element's bytes.
     */
    public static void writeParcelableArray(Parcel parcel, int id, android.os.Parcelable[] list, int flags) {
        if (list == null) {
            return;
        }
        int headerPos = beginHeader(parcel, id);
        int length = list.length;
        parcel.writeInt(length);
        for (int index = 0; index < length; index++) {
            android.os.Parcelable item = list[index];
            if (item == null) {
                parcel.writeInt(0);
            } else {
                // The slot is reserved with 1, then overwritten with the element's byte length
                // once it is known; an element writing 12 bytes leaves 12 in its slot.
                int sizePos = parcel.dataPosition();
                parcel.writeInt(1);
                int startPos = parcel.dataPosition();
                item.writeToParcel(parcel, flags);
                int endPos = parcel.dataPosition();
                parcel.setDataPosition(sizePos);
                parcel.writeInt(endPos - startPos);
                parcel.setDataPosition(endPos);
            }
        }
        finishHeader(parcel, headerPos);
    }

    public static void writeIntPair(Parcel parcel, int id, int value) {
        // Packs id into the low 16 bits and value into the high 16 bits of one int; id 3 with
        // value 5 gives 0x00050003.
        parcel.writeInt(id | (value << 16));
    }


    public static int beginHeader(Parcel parcel, int id) {
        // All-ones high bits mark a header with a separate length int; id 2 writes 0xffff0002,
        // then a 0 placeholder, and the returned position is where the payload starts.
        parcel.writeInt(id | 0xffff0000);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    public static void finishHeader(Parcel parcel, int headerPos) {
        // The length slot sits one int (4 bytes) before headerPos. Example: headerPos 8 and end 28
        // write 20 at position 4, then restore position 28 so later writes append.
        int end = parcel.dataPosition();
        parcel.setDataPosition(headerPos - 4);
        parcel.writeInt(end - headerPos);
        parcel.setDataPosition(end);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Bounds">
    public static void checkPositionIndexes(int start, int end, int size) {
        // Valid when 0 <= start <= end <= size. The message names the first bad index: start 2,
        // end 1, size 5 gives "end index (1) must not be less than start index (2)".
        if (start < 0 || end < start || end > size) {
            throw new IndexOutOfBoundsException(start < 0 || start > size
                    ? badPositionIndex(start, size, "start index")
                    : end < 0 || end > size
                    ?  badPositionIndex(end, size, "end index")
                    :  TemplateFormat.format("end index (%s) must not be less than start index (%s)", end, start)
            );
        }
    }

    /**
     * Valid for 0 <= index < size; index 5 with size 5 reports "index (5) must be less than size
     * (5)", while a negative size with a non-negative index throws IllegalArgumentException
     * instead.
     */
    public static void checkElementIndex(int index, int size) {
        if (index >= 0 && index < size) {
            return;
        }
        String message;
        if (index >= 0) {
            if (size < 0) {
                throw new IllegalArgumentException("negative size: " + size);
            }
            message = TemplateFormat.format("%s (%s) must be less than size (%s)", "index", index, size);
        } else {
            message = TemplateFormat.format("%s (%s) must not be negative", "index", index);
        }
        throw new IndexOutOfBoundsException(message);
    }

    /**
     * Builds a message only, and assumes the index is already known to be out of range; a negative
     * index is reported before size is checked.
     */
    public static String badPositionIndex(int index, int size, String desc) {
        if (index < 0) {
            return TemplateFormat.format("%s (%s) must not be negative", desc, index);
        }
        if (size < 0) {
            throw new IllegalArgumentException("negative size: " + size);
        }
            return TemplateFormat.format("%s (%s) must not be greater than size (%s)",
                    desc, index, size);
        }
    // </editor-fold>
}
