/*
 * Holds one LinkedHashMap, so getMap returns entries in insertion order.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class OrderedMapHolder extends ja0 {
    public final Map<Object, Object> map = new LinkedHashMap<>();

    public final Map getMap() {
        return this.map;
    }
}
