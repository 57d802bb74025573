/*
 * Links a wheel to parameter 41 on the channel of the sequencer from getSequencerForWheel,
 * applying a change only when the move comes from the user and that sequencer's type is 1.
 * Starting a touch creates repeatTimer unless the controller is in advanced mode, and stopping the
 * touch cancels it; this listener owns the progressUpdater and repeatAction that the repeat task
 * uses.
 */
package unnamed;

import com.jalvilix.android.common.seekbar.VerticalWheel;

public class WheelValueListener implements VerticalWheel.OnWheelChangeListener {
    public final SynthPanelController panelController;
    public final VerticalWheel wheel;
    public Runnable progressUpdater;
    public EffectBank repeatAction;
    public ChannelBank repeatTimer;

    public WheelValueListener(final SynthPanelController controller, final VerticalWheel wheel) {
        super();

        this.wheel = wheel;
        this.panelController = controller;
        this.progressUpdater = new WheelProgressUpdater(this, wheel);
        this.repeatAction = new WheelRepeatAction(this, wheel);
    }

    @Override
    public void onStartTracking(VerticalWheel wheel) {
        if (panelController.advancedMode == false) {
            this.startRepeat();
        }

    }

    @Override
    public void onValueChanged(VerticalWheel wheel, int progress, boolean fromUser) {
        if (fromUser) {
            Sequencer seq = SynthPanelController.getSequencerForWheel(panelController);
            if (seq != null && seq.type == 1) {
                int channel = seq.channel;
                // Progress is offset by 100 and narrowed to a byte: progress 130 gives 30 and 95
                // gives -5.
                byte newVal = (byte)(progress - 100);
                panelController.applyTrackStep(channel, 41, newVal, false, -999);
                this.wheel.setValueText(TimeFormat.format(newVal));
                ButtonGroup2 group = panelController.activeSection;
                if (group != null) {
                    group.controls.refresh();
                    panelController.updateProgress2(panelController.activeSection);
                }

            }
        }
    }

    @Override
    public void onStopTracking(VerticalWheel wheel) {
        this.stopRepeat();
    }

    public void startRepeat() {
        // repeatAction acts only while this field is non-null.
        repeatTimer = new ChannelBank(10, 1, repeatAction, true);
    }


    public void stopRepeat() {
        if (repeatTimer != null) {
            // Nulling the field makes any later repeatAction tick return without acting.
            repeatTimer.cancel();
            repeatTimer = null;
        }

    }

}
