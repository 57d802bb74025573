package unnamed;

import java.util.HashMap;

/**
 * An instrument or kit pattern: its lanes in params, the swing amount (50 straight to 75) and the
 * swing flag of each step of a beat.
 */
public abstract class TrackInfo<P extends PatchState> extends CopySource {
    public P params;
    public int swing = 50;
    public final boolean[] swingFlags = new boolean[12];
    // InstrumentSetupBase: the positions the pattern takes part in, per bank: count positions,
    // a null mask for all of them.
    public final int count = 8;
    public final HashMap<Integer, boolean[]> groups = new HashMap<>();

    public void setGroups(int bank, boolean[] mask) {
        groups.put(bank, mask);
    }

    protected TrackInfo(Sequencer sequencer, AbstractSequencer host) {
        super(sequencer, host);
    }

    @Override
    public ParamRef[] lanes() {
        ParamRef[] lanes = new ParamRef[1 + params.voices.length];
        lanes[0] = params;
        System.arraycopy(params.voices, 0, lanes, 1, params.voices.length);
        return lanes;
    }

    /**
     * Only the main lane: the voice lanes go to the instrument's voice pair slots, not to its
     * parameters (an instrument has 37, the 33 of the main lane first).
     */
    @Override
    public ParamRef[] valueLanes() {
        return new ParamRef[]{params};
    }

    @Override
    public int target() {
        return params.parameters == null ? -1 : params.parameters.id;
    }

    /**
     * Triggers sound only while the instrument is there, heard and not suspended, and the lane is
     * not pure MIDI.
     */
    public boolean audible() {
        ParameterHolder parameters = params.parameters;
        return parameters != null && !parameters.suspended && !params.pureMidi
                && !(parameters instanceof Instrument && ((Instrument) parameters).hidden);
    }

    @Override
    public void renderLane(ParamSet block, int bar, int step, boolean swung) {
        if (swung == params.swing) {
            renderTriggers(block, bar, step);
        }
        if (!swung) {
            renderValues(block, bar, step);
        }
    }

    public abstract void renderTriggers(ParamSet block, int bar, int step);

    @Override
    public void copySettings(CopySource source) {
        super.copySettings(source);
        if (source instanceof TrackInfo) {
            TrackInfo<?> info = (TrackInfo<?>) source;
            swing = info.swing;
            System.arraycopy(info.swingFlags, 0, swingFlags, 0, swingFlags.length);
        }
    }
}
