package printer.service;

import static org.junit.Assert.*;

import org.junit.Test;

public class ServiceHelperTest {
    private static void assertCallerOnTop(Throwable e, String method) {
        assertEquals(ServiceHelperTest.class.getName(), e.getStackTrace()[0].getClassName());
        assertEquals(method, e.getStackTrace()[0].getMethodName());
    }

    private static void passNull() {
        ServiceHelper.throwIfNullParameter(null, "p");
    }

    @Test
    public void nullChecksNameTheCallerAndTrimTheirOwnFrames() {
        ServiceHelper.throwIfNull("x");
        ServiceHelper.throwIfNullWithMessage("x", "name");
        ServiceHelper.throwIfNullParameter("x", "p");
        assertEquals("name must not be null", assertThrows(NullPointerException.class,
                () -> ServiceHelper.throwIfNullWithMessage(null, "name")).getMessage());
        NullPointerException e = assertThrows(NullPointerException.class, ServiceHelperTest::passNull);
        assertEquals("Parameter specified as non-null is null: method " + ServiceHelperTest.class.getName()
                + ".passNull, parameter p", e.getMessage());
        assertCallerOnTop(e, "passNull");
        try {
            ServiceHelper.throwIfNull(null);
            fail();
        } catch (NullPointerException thrown) {
            assertNull(thrown.getMessage());
            assertCallerOnTop(thrown, "nullChecksNameTheCallerAndTrimTheirOwnFrames");
        }
    }

    @Test
    public void checkNotNullElementsChecksOnlyTheGivenPrefix() {
        Object[] values = {"a", null, null};
        ServiceHelper.checkNotNullElements(values, 1);
        assertEquals("at index 1", assertThrows(NullPointerException.class,
                () -> ServiceHelper.checkNotNullElements(values, 3)).getMessage());
    }

    @Test
    public void interleaveStringsNeedsFirstEqualOrOneLonger() {
        assertEquals("abcde", ServiceHelper.interleaveStrings("ace", "bd"));
        assertEquals("", ServiceHelper.interleaveStrings("", ""));
        for (String[] bad : new String[][] {{"a", "bcd"}, {"abc", "d"}}) {
            assertEquals("Invalid input received", assertThrows(IllegalArgumentException.class,
                    () -> ServiceHelper.interleaveStrings(bad[0], bad[1])).getMessage());
        }
    }

    @Test
    public void safeEqualsTreatsNullAsEqualOnlyToNull() {
        assertTrue(ServiceHelper.safeEquals(null, null));
        assertFalse(ServiceHelper.safeEquals(null, "a"));
        assertTrue(ServiceHelper.safeEquals("a", new String("a")));
        assertFalse(ServiceHelper.safeEquals("a", "b"));
    }
}
