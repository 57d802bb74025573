package unnamed;

/**
 * The instrument of an instrument track: one sound played at the note of parameter 14.
 */
public class ValueMapper extends Instrument {
}
