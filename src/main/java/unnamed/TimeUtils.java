package unnamed;

/**
 * Periods in milliseconds, as System.currentTimeMillis counts them.
 */
public abstract class TimeUtils {
    public static long fromDays(double days) {
        return (long) (days * 24.0 * 60.0 * 60.0 * 1000.0);
    }
}
