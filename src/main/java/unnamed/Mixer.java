package unnamed;

/**
 * The engine the app creates: one object for the song, which the screens reach as
 * SynthPanelController.
 */
public class Mixer extends SynthPanelController {

    // SoundSetController's transfer lock: false while a file job loads or saves
    public static boolean sticky = true;

    // Linked volume faders (VolumeFaderLinkController)
    /** The step's value of the track's main lane while the lane carries automation, else -128 */
    public byte readByteValue(int relativeStep, CellState target, Sequencer track) {
        CopySource pattern = track.activePattern;
        ParamRef lane = pattern.lanes()[0];
        if (!lane.automated) {
            return -128;
        }
        return lane.getByte(0, 0, relativeStep, pattern.steps, pattern.width);
    }

    /** The faders move together while the instrument tracks form a link group */
    public boolean isLinkedModeOn() {
        for (boolean linked : linkGroup1) {
            if (linked) {
                return true;
            }
        }
        return false;
    }

    /** Row 0 is an instrument track's volume, row 1 an audio track's pads */
    public void updateRowProgress(int index, int row) {
        refreshTrack(row == 0 ? 0 : 1, index);
    }
}
