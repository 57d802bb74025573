/*
 * Timer task run through the listener's repeatTimer against parameter 41 on the channel of the
 * sequencer from getSequencerForWheel, acting only when repeatTimer is set and that sequencer's
 * type is 1. Each tick writes the new value with applyTrackStep, puts the wheel at value plus 100,
 * posts the listener's progressUpdater and updates activeSection progress, then stops the repeat
 * once the parameter reads 0.
 */
package unnamed;

import com.jalvilix.android.common.seekbar.VerticalWheel;

public class WheelRepeatAction implements EffectBank {
    public final VerticalWheel wheel;
    public final WheelValueListener listener;

    public WheelRepeatAction(WheelValueListener listener, VerticalWheel wheel) {
        this.wheel = wheel;
        this.listener = listener;
    }

    // Steps the value back towards zero by at most 5 per tick.
    @Override
    public void execute() {
        if (listener.repeatTimer != null) {
            if (listener.panelController.advancedMode) {
                // stopRepeat only clears repeatTimer for later ticks; the rest of this tick still
                // runs.
                listener.stopRepeat();
            }

            Sequencer seq = SynthPanelController.getSequencerForWheel(listener.panelController);
            if (seq != null && seq.type == 1) {
                ChannelParams patch = ((ChannelDevice)seq.activePattern).params;
                int channel = seq.channel;
                DrumKitInstrument drum = (DrumKitInstrument)patch.parameters;
                int shift = drum.getValue(41);
                int delta = shift < 0 ? -shift : shift;
                // Example: shift 12 gives delta 5 and newVal 7; shift -3 gives delta 3 and newVal
                // 0, and the reread below then stops the repeat.
                delta = delta < 5 ? delta : 5;
                int newVal = shift;
                if (shift > 0) {
                    newVal = (byte)(shift - delta);
                } else {
                    if (shift < 0) {
                        newVal = (byte)(shift + delta);
                    }

                }

                listener.panelController.applyTrackStep(channel, 41, (byte)newVal, false, -999);
                wheel.setProgress(newVal + 100);
                wheel.post(listener.progressUpdater);
                ButtonGroup2 section = listener.panelController.activeSection;
                if (section != null) {
                    listener.panelController.updateProgress2(section);
                }

                shift = drum.getValue(41);
                if (shift == 0) {
                    listener.stopRepeat();
                }

            }
        }
    }

}
