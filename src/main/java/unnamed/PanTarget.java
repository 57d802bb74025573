package unnamed;

/**
 * The kit's pad settings (level and pan per pad) with the copy being edited: commitGroupEdit takes
 * the edit over, resetGroupEdit drops it.
 */
public class PanTarget implements CellState {
    public final byte[] levels;
    public final byte[] pans;
    public final byte[] editLevels;
    public final byte[] editPans;
    // sample loading (SoundSetController): each pad's group of modifiers
    public final ModifierGroup[] modifierGroups;

    public PanTarget(int pads) {
        modifierGroups = new ModifierGroup[pads];
        for (int i = 0; i < pads; i++) {
            modifierGroups[i] = new ModifierGroup(8);
        }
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

    // sample loading (SoundSetController)
    /** Lends the next free modifier of the pad's group, which from then on counts as in use. */
    public Modifier getModifier(int slot) {
        ModifierGroup group = modifierGroups[slot];
        return group.items[Math.min(group.count++, group.items.length - 1)];
    }
}
