package app.collections;

import java.util.HashMap;

// Lookup map using a regular HashMap.
// A LinkedEntryMap whose find() looks the key→Node mapping up directly.
public final class LookupMap extends LinkedEntryMap {

    // Backing HashMap to store key → Node mapping
    // Used to get faster lookups instead of scanning linked list.
    public final HashMap mMap = new HashMap<>();

    /**
     * Only mMap is consulted, so an entry must be added there as well as to the list, or find()
     * returns null for it.
     */
    @Override
    public final Node find(Object k) {
        // Simply return node from this mMap
        return (Node)mMap.get(k);
    }
}
