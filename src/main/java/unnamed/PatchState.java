package unnamed;

import com.jalvilix.audio.composer.SequencerEvent;

/**
 * The main lane of an instrument or kit pattern with its voice lanes and the instrument it plays.
 */
public class PatchState extends ParamRef {
    public final VoiceChannel[] voices;
    public ParameterHolder parameters;
    /** the lane triggers on swung step times */
    public boolean swing = true;
    public String name = "";

    // InstrumentSetupBase: the humanize amount (an index into labels, 0 for off) and whether the
    // lane only sends MIDI, so its instrument stays silent.
    public static final String[] labels = {"0%", "10%", "20%", "30%", "40%", "50%"};
    public int humanizeIndex;
    public boolean pureMidi;

    /**
     * The humanize index after the current one, back to off after the largest.
     */
    public int nextHumanize() {
        return (humanizeIndex + 1) % labels.length;
    }

    public PatchState(int paramCount, int bars, int width, ValueLatch latch, ValueLatch[] voiceLatches,
            ParameterHolder parameters) {
        super(paramCount, bars, width, latch);
        this.parameters = parameters;
        voices = new VoiceChannel[2];
        for (int i = 0; i < voices.length; i++) {
            voices[i] = new VoiceChannel(bars, width, voiceLatches == null ? null : voiceLatches[i]);
        }
    }

    public void applyTempo(float tempo) {
        for (VoiceChannel voice : voices) {
            voice.updateTempo(tempo);
        }
    }

    /**
     * An event of type for the instrument, or null without an instrument or when play is off.
     */
    public SequencerEvent event(int type, boolean play) {
        if (!play || parameters == null) {
            return null;
        }
        SequencerEvent event = new SequencerEvent();
        event.type = type;
        event.target = parameters.id;
        return event;
    }

    /**
     * The name, "" while it has none (a rename can clear it to null).
     */
    public String getName() {
        return name == null ? "" : name;
    }

    /**
     * A micro offset in 1/32 of a step: 16 of a 1.25e8 ns step gives 6.25e7 ns.
     */
    public long offsetNanos(byte offset, long stepLength) {
        return offset * stepLength / 32L;
    }

    public void resume() {
        if (parameters != null) {
            parameters.suspended = false;
        }
    }

    /**
     * Takes the instrument's current values as base values.
     */
    public void loadDefaults() {
        if (parameters != null) {
            for (int param = 0; param < paramCount; param++) {
                defaults[param] = parameters.getValue(param);
            }
        }
    }

    @Override
    public void clear() {
        super.clear();
        for (VoiceChannel voice : voices) {
            voice.clear();
        }
    }
}
