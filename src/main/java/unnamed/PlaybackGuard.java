package unnamed;

/**
 * What the share and copy panel offers. Sharing and copying saved files out of the app, and its
 * help pages, belong to the full version, which follows the licence state nothing unlocks.
 */
public abstract class PlaybackGuard {
    public static boolean isFeatureEnabled() {
        return LicenseState.isValid();
    }

    /** The share menu opens as a dialog over the portrait panels, else as the tab of the menu. */
    public static boolean useMenuDialog() {
        return AppFlags.useViewPanels;
    }

    public static boolean hasHelpLink() {
        return Features.isAvailable();
    }
}
