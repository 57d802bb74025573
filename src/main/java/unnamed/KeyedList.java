package unnamed;

import android.util.SparseArray;

/**
 * Values kept by an int key in key order, such as held notes by note number.
 */
public class KeyedList extends SparseArray<Object> {
    public KeyedList(int capacity) {
        super(capacity);
    }
}
