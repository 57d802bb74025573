/*
 * Supplies a mixer's per-track volume and pan automation to the linked-fader logic of
 * AutomationProvider and decides whether a fader may move in linked mode. Automation reads pick
 * the instrument or audio track array by the type of the cell data. canMoveFader runs a fixed
 * series of checks, each of which shows a toast and refuses the move.
 */
package unnamed;

import android.widget.Toast;

import com.jalvilix.android.common.seekbar.VerticalSeekBar;

public class VolumeFaderLinkController extends AutomationProvider {
    public Mixer mixer;

    public VolumeFaderLinkController(Mixer mixer0) {
        this.mixer = mixer0;
    }

    @Override
    public byte getAutomationValue(int relativeStep, CellState anySeqData, int anyTrack) {
        // The track index must be valid for the array the data type selects: VolumeTarget reads
        // instrumentTracks, PanTarget reads audioTracks.
        if (anySeqData instanceof VolumeTarget) {
            return mixer.readByteValue(relativeStep, anySeqData, mixer.instrumentTracks[anyTrack]);
        }
        if (anySeqData instanceof PanTarget) {
            return mixer.readByteValue(relativeStep, anySeqData, mixer.audioTracks[anyTrack]);
        }
        // -128 marks "no automation value"
        return -128;
    }

    @Override
    public boolean isLinked() {
        return mixer.isLinkedModeOn();
    }

    @Override
    public VolumeTarget[] getVolumeTargets() {
        // Each instrument track's active pattern must be a DeviceSlot or the cast throws; the
        // result has one entry per track, in track order.
        Sequencer[] volSeqs = mixer.instrumentTracks;
        int len = volSeqs.length;
        VolumeTarget[] volumeTargets = new VolumeTarget[len];
        for (int i = 0; i < len; i++) {
            volumeTargets[i] = ((DeviceSlot) volSeqs[i].activePattern).volumeTarget;
        }
        return volumeTargets;
    }

    @Override
    public PanTarget[] getPanTargets() {
        Sequencer[] panSeqs = mixer.audioTracks;
        int len = panSeqs.length;
        PanTarget[] panTargets = new PanTarget[len];
        for (int i = 0; i < len; i++) {
            // Same rule for audio tracks, whose active pattern must be a ChannelDevice.
            panTargets[i] = ((ChannelDevice) panSeqs[i].activePattern).panTarget;
        }
        return panTargets;
    }

    @Override
    public void applyMove(int currentVolTarget, int currentPanTarget) {
        // A negative index means no target; the volume target wins when both are set and updates
        // row 0, otherwise the pan target updates row 1.
        if (currentVolTarget >= 0) {
            mixer.updateRowProgress(currentVolTarget, 0);
        } else if (currentPanTarget >= 0) {
            mixer.updateRowProgress(currentPanTarget, 1);
        }
    }

    /**
     * Checks run in order and the first failure returns false: a pending linked value, advanced
     * mode, armed recording, automation while linked, then zero volume. Once it returns true,
     * linkedValue keeps the nonzero volume, so later calls stop at the first check until it is set
     * back to 0.
     */
    public boolean canMoveFader(VerticalSeekBar fader, CellState anyData, int anyTrack, int relativeStep) {
        if (linkedValue != 0) {
            Toast.makeText(fader.getContext(), "Moving multiple Volume Faders at once is not supported in Linked Mode", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (mixer.advancedMode) {
            Toast.makeText(fader.getContext(), "Step Editing is not supported in Linked Mode", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (mixer.isRecording() && mixer.recordArmed) {
            Toast.makeText(fader.getContext(), "Recording is not supported in Linked Mode", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Only in linked mode does an automation value other than the -128 marker lock the
        // channel.
        if (isLinked() && getAutomationValue(relativeStep, anyData, anyTrack) != -128) {
            Toast.makeText(fader.getContext(), "Channels with Volume Automation applied are locked in Linked Mode", Toast.LENGTH_SHORT).show();
            return false;
        }
        linkedValue = readVolume(anyData, anyTrack);
        if (linkedValue == 0) {
            Toast.makeText(fader.getContext(), "Channels with Volume 0 (zero) are locked in Linked Mode", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
