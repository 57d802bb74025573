/*
 * Returns whether the device registry's current instance reports itself enabled.
 */
package unnamed;

public abstract class FlagUtil {
	
	public static final boolean isAvailable() {
		DeviceRegistry instance = Registry.getInstance();
		return instance.isEnabled();
	}
	
}
