/*
 * Registers the given back-press handler on a window's back-invoked dispatcher at priority 0.
 */
package app.reset;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbacks {

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackPressHandler handler) {
        dispatcher.registerOnBackInvokedCallback(0, handler);
    }
}
