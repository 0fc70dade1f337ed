package app.printer.reset;

import printer.service2.ValueSnapshot;

/**
 * The reading a reset of the selected printer starts from.
 */
public final class PrinterResetController {
    public final ValueSnapshot snapshot;

    public PrinterResetController(ValueSnapshot snapshot) {
        this.snapshot = snapshot;
    }
}
