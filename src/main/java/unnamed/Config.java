package unnamed;

/**
 * Build-wide switches.
 */
public abstract class Config {
    /** Set while the licence is not valid: licensed features show a notice instead. */
    public static boolean featureLocked = !LicenseState.isValid();
}
