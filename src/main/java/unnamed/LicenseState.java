package unnamed;

/**
 * The licence state every licence and feature gate reads. This app carries no licence check and no
 * key: nothing validates a licence, so the full version is never granted and the gates stay shut.
 */
public abstract class LicenseState {
    public static boolean isValid() {
        return false;
    }
}
