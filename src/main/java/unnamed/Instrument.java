package unnamed;

/**
 * A track's sound: its parameters, its voices and its mixer slots. A hidden instrument is not
 * heard, so its patterns send no triggers.
 */
public abstract class Instrument extends ParameterHolder {
    public SlotParams[] slots;
    public int voices;
    public int sampleRate;
    public boolean hidden;

    public void setup(int voices, int parameterCount, SourceHost host) {
        this.voices = voices;
        this.sampleRate = host.getSampleRate();
        initParameters(parameterCount);
    }

    public void setVisible(boolean hidden) {
        this.hidden = hidden;
    }
}
