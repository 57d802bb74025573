package unnamed;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * The size of the display.
 */
public abstract class ScreenMetrics {
    /** The diagonal of the display in inches. */
    public static float getDisplaySize() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        double width = metrics.widthPixels / (double) metrics.xdpi;
        double height = metrics.heightPixels / (double) metrics.ydpi;
        return (float) Math.sqrt(width * width + height * height);
    }
}
