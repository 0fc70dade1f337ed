/*
 * Immutable key/value map entry that also carries forward and backward links, so entries can be
 * chained in both directions. Key and value are fixed at construction and setValue always throws;
 * only mNext and mPrevious change. equals and hashCode call methods on both key and value, so
 * neither may be null.
 */
package app.collections;

import java.util.Map;

/**
 * One entry of a LinkedEntryMap, linked both ways.
 */
public class Node implements Map.Entry {
    public final Object mKey;
    public final Object mValue;
    public Node mNext;
    public Node mPrevious;

    public Node(Object key, Object value) {
        this.mKey = key;
        this.mValue = value;
    }

    @Override
    public Object getKey() {
        return mKey;
    }

    @Override
    public Object getValue() {
        return mValue;
    }

    @Override
    public Object setValue(Object value) {
        throw new UnsupportedOperationException("An entry value cannot be changed");
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Equality holds only against another Node, not any other Map.Entry implementation.
        if (!(obj instanceof Node)) {
            return false;
        }
        Node other = (Node) obj;
        return mKey.equals(other.mKey) && mValue.equals(other.mValue);
    }

    @Override
    public int hashCode() {
        return mKey.hashCode() ^ mValue.hashCode();
    }

    @Override
    public String toString() {
        return mKey + "=" + mValue;
    }
}
