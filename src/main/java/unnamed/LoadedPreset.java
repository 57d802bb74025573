package unnamed;

/**
 * A synth preset as its file holds it: the sound of an audio track with the envelope and LFO
 * values it takes along, and the file it is read from or written to.
 */
public class LoadedPreset {
    public ChannelParams params;
    public byte envelopeAmount;
    public ParamRef envelopePattern;
    public byte lfoRate;
    public byte lfoDepth;
    public final PresetData data = new PresetData(this);
}
