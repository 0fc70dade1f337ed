package app.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the nodes from start to end. mode 0 goes forward through mNext, any other mode backward
 * through mPrevious. A removed end node is never passed, because the walk stops at end.
 */
public class SafeIterator implements Iterator {
    public final Node end;
    public final int mode;
    public Node next;

    public SafeIterator(Node start, Node end, int mode) {
        this.next = start;
        this.end = end;
        this.mode = mode;
    }

    @Override
    public boolean hasNext() {
        return next != null;
    }

    @Override
    public Object next() {
        Node current = next;
        if (current == null) {
            throw new NoSuchElementException();
        }
        next = current == end ? null : mode == 0 ? current.mNext : current.mPrevious;
        return current;
    }
}
