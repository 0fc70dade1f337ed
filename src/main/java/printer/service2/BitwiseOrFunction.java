/*
 * Combines two boxed Integer arguments with bitwise OR and returns the boxed result.
 */
package printer.service2;

import java.util.function.BiFunction;

public final class BitwiseOrFunction implements BiFunction {
    @Override
    public final Object apply(Object t, Object u) {
        return (Integer) t | (Integer) u;
    }
}
