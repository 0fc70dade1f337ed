package printer.service2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class BitwiseOrFunctionTest {
    @Test
    public void orsIntegersAndRejectsOtherTypes() {
        assertEquals(Integer.valueOf(0b1101), new BitwiseOrFunction().apply(0b1001, 0b0101));
        assertEquals(Integer.valueOf(-1), new BitwiseOrFunction().apply(Integer.MIN_VALUE, Integer.MAX_VALUE));
        assertThrows(ClassCastException.class, () -> new BitwiseOrFunction().apply(1L, 2));
    }
}
