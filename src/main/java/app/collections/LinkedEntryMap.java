package app.collections;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

// LinkedEntryMap
// A map kept as a linked list of nodes; every iterator handed out
// is registered in a weak map.
public class LinkedEntryMap implements Iterable {

    // first node of the linked list
    public Node head;

    // last node of the linked list
    public Node tail;

    // Weak map to track active iterators
    public final WeakHashMap iterators = new WeakHashMap<>();

    // Number of entries in map
    public int size;

    public LinkedEntryMap() {
        this.size = 0;
    }


    // find() searches through the linked list
    // it finds the node with key k and returns it, or null
    public Node find(Object k) {
        Node node = head;
        // Linear scan from head using each key's equals(), so cost grows with size.
        while (node != null && !node.mKey.equals(k)) {
            node = node.mNext;
        }
        return node;
    }

    // Equals compares this map with another map
    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LinkedEntryMap)) {
            return false;
        }
        LinkedEntryMap map = (LinkedEntryMap) obj;
        // Entries are compared pairwise in iteration order, so the same entries in a different
        // order are unequal.
        if (size != map.size) {
            return false;
        }
        Iterator iterator = iterator();
        Iterator iterator2 = map.iterator();
        while (true) {
            // compute one iteration at a time
            if (!iterator.hasNext() || !iterator2.hasNext()) {
                break;
            }
            // Take next() from both iterators and compare them
            // they have to be same
            Map.Entry next = (Map.Entry) iterator.next();
            Object next2 = iterator2.next();


            if ((next == null && next2 != null) || (next != null && !next.equals(next2))) {
                return false;
            }
        }
        // Equal only when both iterators run out together.
        return (iterator.hasNext() || iterator2.hasNext()) ? false : true;
    }

    @Override
    public final int hashCode() {
        Iterator it = iterator();
        int hash = 0;
        // Compute the hash
        // sum hashcode of each entry
        while (it.hasNext()) {
            // Summing makes the hash independent of order, and equal maps still get equal hashes.
            hash += ((Map.Entry) it.next()).hashCode();
        }
        return hash;
    }

    @Override
    public final Iterator iterator() {
        // Create a SafeIterator and register it.

        SafeIterator iterator = new SafeIterator(head, tail, 0);

        // The weak map drops an iterator once nothing else references it. equals, hashCode and
        // toString each register one too.
        iterators.put(iterator, Boolean.FALSE);
        return iterator;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("[");
        Iterator it = iterator();
        while (it.hasNext()) {
            sb.append(((Map.Entry) it.next()).toString());
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
