package unnamed;

/**
 * The modifiers of one group of an audio track's pan target (the sample layers of one kit pad):
 * the first count items are in use.
 */
public class ModifierGroup {
    public final Modifier[] items;
    public int count;

    public ModifierGroup(int capacity) {
        items = new Modifier[capacity];
        for (int i = 0; i < capacity; i++) {
            items[i] = new Modifier();
        }
    }
}
