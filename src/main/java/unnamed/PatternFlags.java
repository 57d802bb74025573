package unnamed;

/**
 * Flags of the pattern and preset jobs.
 */
public class PatternFlags {
    /** Saving a synth preset asks first when the preset is protected. */
    public static final boolean FLAG_SHOW = false;
}
