package unnamed;

/**
 * The effect track's pattern: a one-value main lane and three effect modules, whose step values go
 * to the effect processor on the straight lane.
 */
public class EnvelopeModule extends CopySource {
    public final ParamRef main;
    public final VoiceChannel[] modules = new VoiceChannel[3];
    public final FxProcessor processor;

    public EnvelopeModule(int bars, int width, ValueLatch latch, ValueLatch[] latches, Sequencer sequencer,
            FxProcessor processor) {
        super(sequencer, processor == null ? null : processor.host);
        this.processor = processor;
        main = new ParamRef(1, bars, width, latch);
        for (int i = 0; i < modules.length; i++) {
            modules[i] = new VoiceChannel(bars, width, latches == null ? null : latches[i]);
        }
    }

    @Override
    public ParamRef[] lanes() {
        return new ParamRef[]{main, modules[0], modules[1], modules[2]};
    }

    @Override
    public int target() {
        return processor == null ? -1 : processor.id;
    }

    @Override
    public void sendValue(int param, byte value) {
        sequencer.sendMasterFxControl(param, value, -1, -1);
    }
}
