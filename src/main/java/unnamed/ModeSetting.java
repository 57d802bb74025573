package unnamed;

/**
 * An instrument pattern's play settings on top of its lanes: the hold value, the lock that keeps
 * it, and the kit the base values come from.
 */
public class ModeSetting extends PatchState {
    public boolean locked;
    public int holdValue;
    public KitSettings kit;

    public ModeSetting(int paramCount, int bars, int width, ValueLatch latch, ValueLatch[] voiceLatches,
            ParameterHolder parameters) {
        super(paramCount, bars, width, latch, voiceLatches, parameters);
    }

    /**
     * The kit's values become the base values, and the values being edited.
     */
    public void setKit(KitSettings kit) {
        this.kit = kit;
        int count = Math.min(paramCount, kit.values.length);
        System.arraycopy(kit.values, 0, defaults, 0, count);
        System.arraycopy(kit.values, 0, edit, 0, count);
    }
}
