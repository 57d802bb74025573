package unnamed;

/**
 * Error messages for the user; until a screen shows them they go to the log.
 */
public class Messages {
    public static void error(String message) {
        AppLog.error(message);
    }
}
