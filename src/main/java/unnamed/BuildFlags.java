package unnamed;

/**
 * Switches fixed when the app is built. A release build leaves the bundled "Internal" sample folder
 * out of the factory sample list.
 */
public abstract class BuildFlags {
    public static final boolean includeInternal = false;
}
