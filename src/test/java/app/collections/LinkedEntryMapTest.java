/*
 * Tests a linked entry map built by hand. Iteration and toString walk from the head and stop at
 * the tail. Equality needs the same entries in the same order, while the hash adds up the entries
 * and ignores order. find in the base class scans the list, but the lookup subclass consults only
 * its own HashMap.
 */
package app.collections;

import static org.junit.Assert.*;

import java.util.Iterator;
import java.util.NoSuchElementException;
import org.junit.Test;

public class LinkedEntryMapTest {
    /**
     * Sets head, tail, size and the node links directly, so each test decides the exact chain.
     * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private static <T extends LinkedEntryMap> T fill(T map, Object... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Node node = new Node(keysAndValues[i], keysAndValues[i + 1]);
            // An empty map has a null tail, so the first node also becomes the head.
            if (map.tail == null) {
                map.head = node;
            } else {
                map.tail.mNext = node;
                node.mPrevious = map.tail;
            }
            map.tail = node;
            map.size++;
        }
        return map;
    }

    @Test
    public void iteratesInOrderUpToTheTail() {
        LinkedEntryMap map = fill(new LinkedEntryMap(), "a", 1, "b", 2, "c", 3);
        Iterator it = map.iterator();
        assertSame(map.head, it.next());
        assertSame(map.head.mNext, it.next());
        assertSame(map.tail, it.next());
        assertThrows(NoSuchElementException.class, it::next);
        assertEquals("[a=1, b=2, c=3]", map.toString());
        map.tail = map.head.mNext; // c stays linked after the tail but is not visited
        map.size = 2;
        assertEquals("[a=1, b=2]", map.toString());
    }

    @Test
    public void equalsNeedsTheSameOrderAndHashCodeAgrees() {
        LinkedEntryMap ab = fill(new LinkedEntryMap(), "a", 1, "b", 2);
        LinkedEntryMap same = fill(new LookupMap(), "a", 1, "b", 2);
        LinkedEntryMap reversed = fill(new LinkedEntryMap(), "b", 2, "a", 1);
        assertTrue(ab.equals(same) && same.equals(ab));
        // The expected hash is the sum over entries of key hash XOR value hash, where Integer 1
        // and 2 hash to themselves. Reversing the order leaves the sum unchanged.
        assertEquals(("a".hashCode() ^ 1) + ("b".hashCode() ^ 2), ab.hashCode());
        assertEquals(ab.hashCode(), same.hashCode());
        assertEquals(ab.hashCode(), reversed.hashCode());
        assertNotEquals(ab, reversed);
        assertNotEquals(ab, fill(new LinkedEntryMap(), "a", 1, "b", 3));
        assertNotEquals(ab, fill(new LinkedEntryMap(), "a", 1));
        // A string equal to the map's toString output is still not equal to the map.
        assertNotEquals(ab, "[a=1, b=2]");
        // Two empty maps are equal even though one is the lookup subclass.
        assertEquals(new LinkedEntryMap(), new LookupMap());
    }

    @Test
    public void findScansTheListButLookupMapAsksOnlyItsHashMap() {
        LinkedEntryMap list = fill(new LinkedEntryMap(), "a", 1, "b", 2);
        assertSame(list.tail, list.find("b"));
        assertNull(list.find("z"));
        LookupMap lookup = fill(new LookupMap(), "a", 1, "b", 2);
        // Only a goes into the lookup map's HashMap, so b is not found even though it is linked as
        // the tail.
        lookup.mMap.put("a", lookup.head);
        assertSame(lookup.head, lookup.find("a"));
        assertNull(lookup.find("b"));
    }
}
