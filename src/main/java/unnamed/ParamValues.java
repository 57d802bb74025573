package unnamed;

import java.util.HashMap;

/**
 * Values by parameter id; an id without an entry reads as the caller's default.
 */
public class ParamValues {
    public final HashMap<Integer, Integer> entries = new HashMap<>();

    public int get(int param, int absent) {
        Integer value = entries.get(param);
        return value == null ? absent : value;
    }

    public void put(int param, int value) {
        entries.put(param, value);
    }

    public void remove(int param) {
        entries.remove(param);
    }
}
