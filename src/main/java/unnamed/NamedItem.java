package unnamed;

/**
 * A text shown in a spinner or a header, cut to a length: a longer text keeps its end, which holds
 * the folder's own name, behind "...".
 */
public class NamedItem {
    public final String text;
    public final int maxLength;

    public NamedItem(String text, int maxLength) {
        this.text = text;
        this.maxLength = maxLength;
    }

    @Override
    public String toString() {
        if (text.length() <= maxLength) {
            return text;
        }
        return "..." + text.substring(text.length() - (maxLength - 3));
    }
}
