package unnamed;

/**
 * A key and its value from an ICY metadata block.
 */
public class IcyEntry {
    public final String key;
    public final Object value;

    public IcyEntry(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
