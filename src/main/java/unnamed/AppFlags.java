package unnamed;

import android.graphics.Typeface;

/**
 * The look and the layout choice every screen shares. The colour arrays hold one entry per style
 * variant (0 light buttons, 1 plain, 2 dark panels).
 */
public abstract class AppFlags {
    /** true: the portrait host (ViewPanelManager) with its panels, false: the landscape pages. */
    public static boolean useViewPanels;
    /** Large screens show the transport's extra rows. */
    public static boolean LARGE_LAYOUT;

    public static String APP_NAME;
    public static String APP_VERSION;

    public static Typeface typeface = Typeface.SANS_SERIF;
    public static int typefaceStyle = Typeface.BOLD;

    // Button text: normal, pressed and disabled
    public static final int[] textColors = {0xFF202020, 0xFFE0E0E0, 0xFFF0F0F0};
    public static final int[] pressedTextColors = {0xFF000000, 0xFFFFFFFF, 0xFFFFC040};
    public static final int[] disabledTextColors = {0xFF909090, 0xFF707070, 0xFF9AA4AA};

    /** Scales, thumbs and shadows drawn on a panel. */
    public static final int[] colors = {0xFF4060A0, 0xFF5080C0, 0xFF60A0E0};
    /** Arranger: grid lines, background, -, -, lane rows. */
    public static final int[] palette = {0xFF303840, 0xFF181C20, 0xFF24282C, 0xFF2C3034, 0xFF202428};

    /**
     * Strings the code keeps hidden stay as they are stored: this app has no decoder for them.
     */
    public static final Codec codec = new Codec();

    public static class Codec {
        public byte[] decode(String stored) {
            return stored.getBytes();
        }
    }

    public static void init() {
        LARGE_LAYOUT = DeviceInfo.isLargeScreen();
    }

    public static void reset() {
        useViewPanels = false;
        LARGE_LAYOUT = false;
    }

    /** The note dialog is offered beside a file's other actions. */
    public static boolean extraActionEnabled() {
        return true;
    }

    /** The about panel shows its website and manual buttons. */
    public static boolean linksEnabled() {
        return true;
    }
}
