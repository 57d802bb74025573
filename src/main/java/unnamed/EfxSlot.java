package unnamed;

/**
 * One effect place of an instrument: the effect type in it (0 none) and its settings.
 */
public class EfxSlot {
    public int type;
    public final byte[] values = new byte[8];

    public void reset() {
        type = 0;
        java.util.Arrays.fill(values, (byte) 0);
    }
}
