/*
 * Appends ints to an array that grows when full; size counts the used slots.
 */
package unnamed;

import java.util.Arrays;

/**
 * A growable list of ints.
 */
public class IntList {
    public int[] values;
    public int size;

    public IntList(int capacity) {
        values = new int[capacity];
    }

    public void add(int value) {
        if (size == values.length) {
            // Doubling plus one lets a zero capacity grow: 0 becomes 1, then 3, then 7.
            values = Arrays.copyOf(values, size * 2 + 1);
        }
        values[size++] = value;
    }

    public int[] toArray() {
        return Arrays.copyOf(values, size);
    }
}
