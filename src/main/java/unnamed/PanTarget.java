package unnamed;

/**
 * The kit's pad settings (level and pan per pad) with the copy being edited: commitGroupEdit takes
 * the edit over, resetGroupEdit drops it.
 */
public class PanTarget {
    public final byte[] levels;
    public final byte[] pans;
    public final byte[] editLevels;
    public final byte[] editPans;
    public ModifierGroup[] modifierGroups = new ModifierGroup[0];

    public PanTarget(int pads) {
        levels = new byte[pads];
        pans = new byte[pads];
        java.util.Arrays.fill(levels, (byte) 100);
        java.util.Arrays.fill(pans, (byte) 64);
        editLevels = levels.clone();
        editPans = pans.clone();
    }

    public void commitGroupEdit() {
        System.arraycopy(editLevels, 0, levels, 0, levels.length);
        System.arraycopy(editPans, 0, pans, 0, pans.length);
    }

    public void resetGroupEdit() {
        System.arraycopy(levels, 0, editLevels, 0, levels.length);
        System.arraycopy(pans, 0, editPans, 0, pans.length);
    }
}
