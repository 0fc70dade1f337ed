package app.reset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.internal.play_billing.v_2;

import pro.wicreset.android.MainActivity;

/**
 * The last pro status read from each printer, kept across starts.
 */
public final class ProStatusStore {
    public final SharedPreferences preferences;

    public ProStatusStore(MainActivity activity) {
        this.preferences = activity.getSharedPreferences("pro_status", Context.MODE_PRIVATE);
    }

    public final void save(String model, String serial, v_2 status) {
        preferences.edit().putString(androidx.activity.f_2.h(model, serial),
                status.c + ":" + status.state + ":" + status.error).commit();
    }

    public final void remove(String model, String serial) {
        preferences.edit().remove(androidx.activity.f_2.h(model, serial)).commit();
    }
}
