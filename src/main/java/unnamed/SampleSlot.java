package unnamed;

/**
 * A pad's samples, one for each step column; column is the step the pad plays now.
 */
public class SampleSlot {
    public final Modifier[] modifiers;
    public int column;

    public SampleSlot(int columns) {
        modifiers = new Modifier[columns];
        for (int i = 0; i < columns; i++) {
            modifiers[i] = new Modifier();
        }
    }
}
