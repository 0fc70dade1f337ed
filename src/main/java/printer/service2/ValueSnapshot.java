/*
 * Records a named set of counter values for a print job, together with a random id, a millisecond
 * UTC timestamp and a nanoTime reading. The profile's counterValues converts the values to raw
 * numbers, and valueAt turns one of them into a percentage through the matching CounterSpec.
 */
package printer.service2;

import app.printer.reset.PrintJob;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class ValueSnapshot {

    public final String uuid = UUID.randomUUID().toString();

    public final String timestamp;

    public final String name;

    /**
     * nanoTime readings are comparable only within one JVM run, for example to order or time
     * snapshots.
     */
    public final long createdNanos = System.nanoTime();

    public final long[] rawValues;

    public final PrintJob owner;
    public final Map values;

    public ValueSnapshot(PrintJob owner, String name, LinkedHashMap values) throws IOException {
        this.owner = owner;
        this.name = name;
        // The copy keeps the insertion order, and later changes to the caller's map do not show
        // through.
        this.values = Collections.unmodifiableMap(new LinkedHashMap(values));
        // rawValues is read by counter index in valueAt, so it must follow the order of the
        // profile's counters list.
        this.rawValues = ((PrinterProfile)owner.profile).counterValues(values);
        this.timestamp = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    public final double valueAt(int counterIndex) {
        CounterSpec counter = (CounterSpec)((PrinterProfile)this.owner.profile).counters.get(counterIndex);
        return counter.percent(this.rawValues[counterIndex]);
    }

}
