package unnamed;

/**
 * The control track's pattern: a twelve-value main lane and two modulation modules, whose step
 * values go to the engine on the straight lane.
 */
public class LfoModule extends CopySource {
    public final ParamRef main;
    public final VoiceChannel[] modules = new VoiceChannel[2];

    public LfoModule(int bars, int width, ValueLatch latch, ValueLatch[] latches, Sequencer sequencer) {
        super(sequencer, sequencer == null ? null : sequencer.host);
        main = new ParamRef(12, bars, width, latch);
        for (int i = 0; i < modules.length; i++) {
            modules[i] = new VoiceChannel(bars, width, latches == null ? null : latches[i]);
        }
    }

    @Override
    public ParamRef[] lanes() {
        return new ParamRef[]{main, modules[0], modules[1]};
    }

    @Override
    public int target() {
        return host == null ? -1 : host.id;
    }
}
