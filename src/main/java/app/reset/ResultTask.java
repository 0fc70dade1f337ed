package app.reset;

import pro.wicreset.android.MainActivity;
import printer.service2.ValueSnapshot;

/**
 * Reports a counter read that produced no result to applyCounterResult. Kind 0 passes true and
 * every other kind passes false. PrinterResultTask uses 0 when the read was skipped and 1 when it
 * threw.
 */
public final class ResultTask implements Runnable {
    public final int kind;

    public final MainActivity activity;

    public final int code;

    public final ValueSnapshot target;

    @Override
    public final void run() {
        switch (this.kind) {
            // -------------------- kind = 0: result applied with flag true --------------------
            case 0:
                MainActivity.applyCounterResult(
                        this.activity,
                        this.code,
                        this.target,
                        true,
                        null
                );
                return;

            // -------------------- other kinds: result applied with flag false --------------------
            default:
                MainActivity.applyCounterResult(
                        this.activity,
                        this.code,
                        this.target,
                        false,
                        null
                );
                return;
        }
    }

    public ResultTask(MainActivity activity, int token, ValueSnapshot printer, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.code = token;
        this.target = printer;
    }
}
