/*
 * Predicate picked by kind: 0 tests dex file names, and any other kind accepts total-page counters
 * that carry a label.
 */
package app.reset;

import java.util.function.Predicate;

import printer.service2.CounterInfo;

public final class FilterPredicate implements Predicate<Object> {
    public final int kind;

    public FilterPredicate(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(Object obj) {
        switch (this.kind) {
            case 0:
                // matches() needs the whole string to match, so classes.dex and classes2.dex pass
                // but lib/classes.dex fails.
                return ((String) obj).matches("classes(?:[0-9]+)?\\.dex");
            default:
                CounterInfo counter = (CounterInfo) obj;
                return counter.isTotalPageCounter && counter.label != null;
        }
    }
}
