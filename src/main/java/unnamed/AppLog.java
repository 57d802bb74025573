package unnamed;

import android.util.Log;

/**
 * The app's log. The parts of a message are joined; a trailing Throwable is logged with its stack.
 */
public abstract class AppLog {
    public static final String TAG = "unnamed";

    public static void error(Object... parts) {
        Log.e(TAG, join(parts), cause(parts));
    }

    public static void log(Object... parts) {
        Log.i(TAG, join(parts), cause(parts));
    }

    public static Throwable cause(Object[] parts) {
        return parts.length > 0 && parts[parts.length - 1] instanceof Throwable ? (Throwable) parts[parts.length - 1] : null;
    }

    public static String join(Object[] parts) {
        StringBuilder text = new StringBuilder();
        for (Object part : parts) {
            if (!(part instanceof Throwable)) {
                text.append(part);
            }
        }
        return text.toString();
    }
}
