/*
 * Holds an index and a label, and keeps the count as shortNumber only when it is at most 100;
 * otherwise shortNumber is null.
 */
package printer.service2;

public final class IndexedValue {
    public final String label;
    public final int index;
    public final Integer shortNumber;

    public IndexedValue(int index, int count, String label) {
        this.index = index;
        this.label = label;
        this.shortNumber = (count <= 100) ? Integer.valueOf(count) : null;
    }

}
