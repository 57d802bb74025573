package unnamed;

/**
 * Whether the device features are enabled.
 */
public class DeviceRegistry {
    public boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }
}
