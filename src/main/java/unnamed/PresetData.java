package unnamed;

/**
 * Where a loaded synth preset comes from: its name and path (null when it is not to be saved back
 * there). release lets go of the preset's sound once it has been applied.
 */
public class PresetData {
    public final LoadedPreset preset;
    public String name;
    public String path;

    public PresetData(LoadedPreset preset) {
        this.preset = preset;
    }

    public void release() {
        preset.params = null;
        preset.envelopePattern = null;
    }
}
