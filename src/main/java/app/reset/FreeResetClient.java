package app.reset;

import pro.wicreset.android.MainActivity;

/**
 * Offers the free 80% reset when the selected printer qualifies: some waste counter above 95%.
 */
public final class FreeResetClient {
    public final MainActivity activity;

    public FreeResetClient(MainActivity activity) {
        this.activity = activity;
    }

    public final boolean tryLocalReset() {
        var printer = activity.selectedPrinter;
        for (int index = 0; index < printer.rawValues.length; index++) {
            if (printer.valueAt(index) > 95.0) {
                activity.confirmReset(true);
                return true;
            }
        }
        return false;
    }
}
