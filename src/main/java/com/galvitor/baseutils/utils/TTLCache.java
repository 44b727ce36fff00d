/*
 * Keeps each value together with a deadline computed at put time and checks that deadline lazily:
 * get drops an expired entry when it meets one. Nothing else ever sweeps the map, so an expired
 * entry that is never read again stays in memory.
 */
package com.galvitor.baseutils.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A map whose entries are gone once their time to live, given in seconds, has passed since they
 * were put.
 */
public class TTLCache<K, V> {
    private final long ttlNanos;
    private final Map<K, Entry<V>> entries = Collections.synchronizedMap(new HashMap<K, Entry<V>>());

    private static class Entry<V> {
        final V value;
        final long expiresAt;

        Entry(V value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }

    public TTLCache(long ttlSeconds) {
        // Seconds become nanoseconds, so a ttlSeconds of 1 gives 1000000000.
        this.ttlNanos = ttlSeconds * 1000000000L;
    }

    public void put(K key, V value) {
        entries.put(key, new Entry<V>(value, System.nanoTime() + ttlNanos));
    }

    /**
     * The value put under key, or null when none was put, it was removed or its time is up.
     */
    public V get(K key) {
        Entry<V> entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        // Subtracting the two nanoTime values, rather than comparing them directly, stays correct
        // if the counter wraps; an entry counts as expired from the very nanosecond its deadline
        // is reached.
        if (System.nanoTime() - entry.expiresAt >= 0) {
            entries.remove(key);
            return null;
        }
        return entry.value;
    }

    public void remove(K key) {
        entries.remove(key);
    }
}
