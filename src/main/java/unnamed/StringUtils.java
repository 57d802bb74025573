package unnamed;

public abstract class StringUtils {

    /** null, empty or only blanks */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
