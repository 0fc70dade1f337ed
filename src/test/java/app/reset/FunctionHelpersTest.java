package app.reset;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.*;
import java.util.zip.ZipEntry;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import printer.service2.CounterInfo;
import printer.service2.ServiceCounter;

public class FunctionHelpersTest {
    @Test
    public void mappersAndCollectors() {
        assertArrayEquals(new long[] {7L, 0L, 0L, -1L, -1L}, (long[]) new LongArrayMapper(7L).apply("key"));
        assertEquals("lib/a.so", new EntryName().apply(new ZipEntry("lib/a.so")));
        ArrayList<String> list = new ArrayList<>();
        List.of("b", "a", "b").forEach(new CollectInto(list, 0));
        assertEquals(List.of("b", "a", "b"), list);
        HashSet<String> set = new HashSet<>();
        List.of("b", "a", "b").forEach(new CollectInto(set, 1));
        assertEquals(Set.of("a", "b"), set);
    }

    @Test
    public void dexPredicateMatchesTheWholeName() {
        FilterPredicate dex = new FilterPredicate(0);
        assertTrue(dex.test("classes.dex") && dex.test("classes2.dex"));
        assertFalse(dex.test("classes.dex.bak") || dex.test("lib/classes.dex") || dex.test("classesA.dex"));
    }

    private static boolean totalCounter(String xml, String label) throws Exception {
        return new FilterPredicate(1).test(new CounterInfo(new ServiceCounter(DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement(), null), label));
    }

    @Test
    public void counterPredicateNeedsALabelledTotalPageCounter() throws Exception {
        String total = "<number><name>total PRINT page counter</name></number>";
        assertTrue(totalCounter(total, "Pages"));
        assertFalse(totalCounter(total, null));
        assertFalse(totalCounter("<number><name>Color print page counter</name></number>", "Pages"));
        assertFalse(totalCounter("<binary><name>Total print page counter</name></binary>", "Pages"));
    }
}
