/*
 * Keeps one string per printer in private "pro_status" preferences, keyed by Pair.deviceKey so two
 * spellings of one model share an entry. save joins stateType, state and error with colons, and
 * both save and remove commit synchronously.
 */
package app.reset;

import android.content.Context;
import android.content.SharedPreferences;

import app.collections.Pair;
import printer.service2.StatusReply;
import pro.wicreset.android.MainActivity;

/**
 * The last pro status read from each printer, kept across starts.
 */
public final class ProStatusStore {
    public final SharedPreferences preferences;

    public ProStatusStore(MainActivity activity) {
        this.preferences = activity.getSharedPreferences("pro_status", Context.MODE_PRIVATE);
    }

    public final void save(String model, String serial, StatusReply status) {
        preferences.edit().putString(Pair.deviceKey(model, serial),
                status.stateType + ":" + status.state + ":" + status.error).commit();
    }

    public final void remove(String model, String serial) {
        preferences.edit().remove(Pair.deviceKey(model, serial)).commit();
    }
}
