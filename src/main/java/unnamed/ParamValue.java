package unnamed;

/**
 * The settings of one voice or effect module (VoiceChannel) kept apart from its pattern: its base
 * values and options.
 */
public class ParamValue {
    public byte[] values = new byte[0];
    public int mode;
    public boolean synced;
    public boolean inverted;
    public boolean enabled;

    public void capture(VoiceChannel module) {
        values = module.defaults.clone();
        mode = module.mode;
        synced = module.synced;
        inverted = module.inverted;
        enabled = module.fxSlot.active;
    }

    /** Gives module these settings; a pattern that is playing also takes them as its values in edit. */
    public void apply(VoiceChannel module, boolean active) {
        System.arraycopy(values, 0, module.defaults, 0, Math.min(values.length, module.paramCount));
        if (active) {
            System.arraycopy(module.defaults, 0, module.edit, 0, module.paramCount);
        }
        module.setOptions(enabled, synced, inverted, mode);
    }
}
