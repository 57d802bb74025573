package unnamed;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * A growable array of events whose items array keeps the element type it was made with, so callers
 * may cast it to that array type. size counts the used slots.
 */
public class EventList {
    public Object[] items;
    public int size;

    public EventList(Class<?> type, int capacity) {
        items = (Object[]) Array.newInstance(type, capacity);
    }

    public void add(Object item) {
        if (size == items.length) {
            items = Arrays.copyOf(items, size * 2 + 8);
        }
        items[size++] = item;
    }

    // Arranger clip lists (TimelineManager): items after the removed one move up one slot.
    public void remove(int index) {
        System.arraycopy(items, index + 1, items, index, size - index - 1);
        items[--size] = null;
    }

    public void clear() {
        Arrays.fill(items, 0, size, null);
        size = 0;
    }
}
