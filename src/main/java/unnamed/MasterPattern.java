package unnamed;

/**
 * The master track's pattern: one lane with the tempo as hires parameter 0. A step that sets a
 * tempo sends it to the engine.
 */
public class MasterPattern extends CopySource {
    public final ParamRef track;

    public MasterPattern(int bars, int width, ValueLatch latch, AbstractSequencer host) {
        super(null, host);
        track = new ParamRef(2, bars, width, latch);
    }

    @Override
    public ParamRef[] lanes() {
        return new ParamRef[]{track};
    }

    @Override
    public int target() {
        return host == null ? -1 : host.id;
    }

    @Override
    public void renderLane(ParamSet block, int bar, int step, boolean swung) {
        if (!swung) {
            short tempo = track.cells[bar][step].hiresValue(0);
            if (tempo != -32640) {
                block.events.add(event(4, 0, tempo));
            }
        }
    }
}
