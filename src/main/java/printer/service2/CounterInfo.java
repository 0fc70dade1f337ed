/*
 * Pairs a service counter's name and tag with a display label, and flags page counters by matching
 * their names.
 */
package printer.service2;

import java.util.Locale;

public final class CounterInfo {
    public final String type;
    public final String name;
    public final String label;
    public final boolean isPageCounter;
    public final boolean isTotalPageCounter;

    public CounterInfo(ServiceCounter counter, String labelName) {
        this.name = counter.name;
        this.type = counter.tagName;
        this.label = labelName;

        this.isTotalPageCounter = (this.type.equals("number") && this.name.equalsIgnoreCase("Total print page counter"));
        // The substring match ignores case, so "Total print page counter" is flagged both as the
        // total counter and as a page counter.
        this.isPageCounter = (this.type.equals("number") && (this.name.toLowerCase(Locale.ROOT).contains("print page counter") || this.name.toLowerCase(Locale.ROOT).contains("printed page counter")));
    }

}
