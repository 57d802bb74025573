package unnamed;

/**
 * The sample layers of one kit pad: the first count items are in use.
 */
public class ModifierGroup {
    public Object[] items = new Modifier[0];
    public int count;
}
