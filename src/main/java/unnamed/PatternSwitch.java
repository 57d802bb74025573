package unnamed;

/**
 * A requested pattern switch: the pattern, whether it waits only for the next bar (armed) instead
 * of the pattern end, and whether it keeps the bar position. pattern -1 means none.
 */
public class PatternSwitch {
    public int pattern = -1;
    public boolean armed;
    public boolean keepPosition;

    public void reset() {
        pattern = -1;
        armed = false;
        keepPosition = false;
    }
}
