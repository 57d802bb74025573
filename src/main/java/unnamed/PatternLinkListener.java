package unnamed;

/**
 * Told when the pattern of a slot becomes linked.
 */
public interface PatternLinkListener {
    void onPatternLinked(int slot);
}
