package unnamed;

/**
 * The effect track's processor: the main value and five values for each of three effect modules.
 */
public class FxProcessor extends SoundSource {
    public final Sequencer track;
    public final AbstractSequencer host;

    public FxProcessor(Sequencer track) {
        this.track = track;
        this.host = track.host;
    }

    public void init() {
        initParameters(1 + 3 * 5);
    }
}
