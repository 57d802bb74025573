package unnamed;

import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The instrument of a kit track: a pad per note, with four values per pad after the kit's own.
 * pendingLoads holds the kits whose samples are still loading.
 */
public class DrumKitInstrument extends Instrument {
    public static final Set<DrumKitInstrument> pendingLoads = Collections.synchronizedSet(new HashSet<>());
    public int pads;
    // InstrumentSetupBase: the pitch bend range of every kit in semitones up and down, kept in
    // the preferences, and the parameters the editor changed since the last push to the synth.
    public static int pitchBendUpRange = 2;
    public static int pitchBendDownRange = 2;
    public final BitSet changedParams = new BitSet();
    // sample loading (SoundSetController): plays a sample chosen for an oscillator
    public final SamplePreviewer previewer = new SamplePreviewer();

    public void notifyParamChanged(int param) {
        changedParams.set(param);
    }

    public void setup(int pads, int parameterCount, SourceHost host) {
        super.setup(pads, parameterCount, host);
        this.pads = pads;
    }
}
