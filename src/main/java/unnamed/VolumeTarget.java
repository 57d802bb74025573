package unnamed;

/**
 * One track's settings in a TrackSet: play mode, level (value 0), pitch (value 14), every base
 * value, the voice modules, and the sample its instrument plays.
 */
public class VolumeTarget extends SampleBinding implements CellState {
    public int mode;
    public byte level;
    public byte pitch;
    public byte[] values = new byte[0];
    public ParamValue[] slots = new ParamValue[0];

    public void capture(int mode, PatchState source) {
        this.mode = mode;
        level = source.defaults[0];
        pitch = source.defaults[14];
        values = source.defaults.clone();
        slots = new ParamValue[source.voices.length];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new ParamValue();
            slots[i].capture(source.voices[i]);
        }
    }
}
