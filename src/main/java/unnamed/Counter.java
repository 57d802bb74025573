/*
 * Stores a count for each int key in a map. get returns fallback for a key that was never put, and
 * put replaces any earlier count.
 */
package unnamed;

import java.util.HashMap;

/**
 * Counts by int key.
 */
public class Counter {
    public HashMap<Integer, Integer> counts = new HashMap<Integer, Integer>();

    public int get(int key, int fallback) {
        Integer count = counts.get(key);
        return count != null ? count : fallback;
    }

    public void put(int key, int count) {
        counts.put(key, count);
    }
}
