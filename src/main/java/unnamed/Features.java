package unnamed;

/**
 * What this edition of the app offers. The full version and the features bound to it follow the
 * licence state, which nothing unlocks.
 */
public abstract class Features {
    public static boolean isFullVersion() {
        return LicenseState.isValid();
    }

    public static boolean isAvailable() {
        return LicenseState.isValid();
    }

    /** File dialogs offer a refresh of their list. */
    public static boolean isEnabled() {
        return true;
    }

    public static boolean isPatternSetAllowed() {
        return true;
    }

    /** Imported kits keep their own slots (slot mode) rather than being cleared first. */
    public static boolean isClearMode() {
        return false;
    }

    public static boolean isSlotMode() {
        return true;
    }

    public static boolean hasSampleOptions() {
        return true;
    }

    public static boolean isDrumRoutingEnabled() {
        return true;
    }

    public static boolean isSynthRoutingEnabled() {
        return true;
    }

    /** The factory GM and PCM drum kits are not shipped with this app. */
    public static boolean hasGmDrumKit() {
        return false;
    }

    public static boolean hasPcmDrumKit() {
        return false;
    }

    public static boolean isLegacy() {
        return false;
    }

    public static boolean isTypeDetectionEnabled() {
        return true;
    }

    public static boolean hasMidiInput() {
        return true;
    }

    public static boolean isMultiChannelMidi() {
        return true;
    }

    public static boolean hasMidiSync() {
        return true;
    }
}
