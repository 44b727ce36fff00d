/*
 * Checks that an entry put with a one-second lifetime can be read at once and is gone after 1.1
 * seconds.
 */
package com.galvitor.baseutils.utils;

import org.junit.Test;

import static org.junit.Assert.*;

public class TTLCacheTest {
    @Test
    public void entryIsGoneOnceItsTimeIsUp() throws Exception {
        TTLCache<String, Integer> cache = new TTLCache<String, Integer>(1);
        cache.put("admin", 1);
        assertEquals(Integer.valueOf(1), cache.get("admin"));
        Thread.sleep(1100);
        assertNull(cache.get("admin"));
    }
}
