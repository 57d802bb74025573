package unnamed;

import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * The kind of screen the app runs on.
 */
public abstract class DeviceInfo {
    /** A screen at least 600 dp wide on its short side. */
    public static boolean isTablet() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** A screen of the large or extra-large size class. */
    public static boolean isLargeScreen() {
        int size = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
