/*
 * Provides a shared default ConfigData and a factory that makes fresh ones.
 */
package unnamed;

public abstract class DsDefaults {
    public static final ConfigData DEFAULT_CONFIG = new ConfigData(0);

    public static final ConfigData createConfig() {
        return new ConfigData(0, 1, null);
    }
}
