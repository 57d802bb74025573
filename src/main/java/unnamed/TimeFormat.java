package unnamed;

import java.util.Locale;

/**
 * Numbers as the screens show them: whole numbers plainly, fractions with one decimal.
 */
public abstract class TimeFormat {
    public static String format(int value) {
        return Integer.toString(value);
    }

    public static String format(float value) {
        return String.format(Locale.US, "%.1f", value);
    }
}
