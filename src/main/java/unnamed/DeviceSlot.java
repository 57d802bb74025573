package unnamed;

import com.jalvilix.audio.composer.SequencerEvent;

/**
 * An instrument track's pattern: each active step hits the instrument with its velocity, after the
 * step's values. The pattern keeps the track's mixer flags of its scene; while muteFlag is set it
 * sends no hits.
 */
public class DeviceSlot extends TrackInfo<DeviceParams> {
    public final VolumeTarget volumeTarget = new VolumeTarget();
    public boolean muteFlag;
    public boolean soloFlag;
    public boolean armFlag;
    public boolean monitorFlag;

    public DeviceSlot(int bars, int width, ValueMapper instrument, ValueLatch latch, ValueLatch[] latches,
            Sequencer sequencer, AbstractSequencer host) {
        super(sequencer, host);
        params = new DeviceParams(bars, width, latch, latches, instrument);
    }

    @Override
    public void renderTriggers(ParamSet block, int bar, int step) {
        Step cell = params.cells[bar][step];
        if (cell.active && !cell.skipped && !muteFlag && audible()) {
            renderCell(block, cell, 0);
            SequencerEvent hit = event(0, -1, -1);
            hit.enabled = true;
            hit.velocity = cell.velocity;
            block.events.add(hit);
        }
    }

    @Override
    public void sendValue(int param, byte value) {
        sequencer.sendDrumControl(sequencer.channel, param, value, -1, -1, false);
    }
}
