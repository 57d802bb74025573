/*
 * Created once at class load; getInstance and the public field return the same object.
 */
package unnamed;

/**
 * Holds the one DeviceRegistry.
 */
public abstract class Registry {
    public static final DeviceRegistry instance = new DeviceRegistry();

    public static DeviceRegistry getInstance() {
        return instance;
    }
}
