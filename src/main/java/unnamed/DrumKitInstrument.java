package unnamed;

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

    public void setup(int pads, int parameterCount, SourceHost host) {
        super.setup(pads, parameterCount, host);
        this.pads = pads;
    }
}
