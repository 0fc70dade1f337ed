package text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TemplateFormatTest {
    @Test
    public void fillsPlaceholdersAndAppendsLeftoverArguments() {
        assertEquals("a 1 b 2", TemplateFormat.format("a %s b %s", 1, 2));
        assertEquals("x 1 [2, 3]", TemplateFormat.format("x %s", 1, 2, 3));
        assertEquals("a 1 %s", TemplateFormat.format("a %s %s", 1));
    }
}
