package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates written day first, as "01.05.2026".
 */
public abstract class DateUtils {
    /**
     * The start of that day in the device's time zone.
     */
    public static Date parseDate(String text) {
        try {
            return new SimpleDateFormat("dd.MM.yyyy", Locale.US).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("ERROR: not a date '" + text + "'", e);
        }
    }
}
