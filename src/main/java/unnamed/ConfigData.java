package unnamed;

/**
 * Plain configuration values: a mode, a count and an optional payload.
 */
public final class ConfigData {
    public final int mode;
    public final int count;
    public final Object payload;

    public ConfigData(int mode) {
        this(mode, 0, null);
    }

    public ConfigData(int mode, int count, Object payload) {
        this.mode = mode;
        this.count = count;
        this.payload = payload;
    }
}
