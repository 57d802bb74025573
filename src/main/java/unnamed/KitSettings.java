package unnamed;

/**
 * Base parameter values of an instrument pattern.
 */
public class KitSettings {
    public final byte[] values;

    public KitSettings(byte[] values) {
        this.values = values;
    }
}
