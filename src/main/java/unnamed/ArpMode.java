package unnamed;

/**
 * The MIDI controller maps. A parameter of a drum, synth or master lane has a controller id (the
 * lane's own parameters use their index, voices, layers, mix and effect slots the ranges after
 * them, -999 the pitch bend); a map turns an id into the controller number sent, -1 for none.
 * Values go out clamped to 0..127.
 */
public class ArpMode {
    public static NoteMap drumCcMap;
    public static NoteMap synthCcMap;
    public static NoteMap masterCcMap;
    public static NoteMap noteMap;

    static {
        reset();
    }

    /**
     * Back to the default maps: ids 0..119 send the controller of the same number; notes of track
     * i go out as note 36 + i.
     */
    public static void reset() {
        drumCcMap = identity();
        synthCcMap = identity();
        masterCcMap = identity();
        int[] notes = new int[Limits.instrumentCount];
        for (int i = 0; i < notes.length; i++) {
            notes[i] = 36 + i;
        }
        noteMap = new NoteMap(notes);
    }

    public static NoteMap identity() {
        int[] numbers = new int[256];
        for (int id = 0; id < numbers.length; id++) {
            numbers[id] = id < 120 ? id : -1;
        }
        return new NoteMap(numbers);
    }

    /**
     * The id of value param of slot index in a block of eight-id slots from first, or -1 when the
     * value has no controller.
     */
    public static int slotCc(int first, int slots, int param, int index) {
        if (param < 0 || param >= 8 || index < 0 || index >= slots) {
            return -1;
        }
        return first + index * 8 + param;
    }

    public static int drumVoiceCc(int param, int index) {
        return slotCc(33, 2, param, index);
    }

    public static int drumLayerCc(int param, int index) {
        return slotCc(49, 2, param, index);
    }

    public static int drumMixCc(int param) {
        return slotCc(65, 1, param, 0);
    }

    public static int drumFxCc(int param) {
        return slotCc(73, 1, param, 0);
    }

    public static int synthVoiceCc(int param, int index) {
        return slotCc(62, 2, param, index);
    }

    public static int synthLayerCc(int param, int index) {
        return slotCc(78, 2, param, index);
    }

    public static int synthFxCc(int param) {
        return slotCc(94, 1, param, 0);
    }

    /**
     * Parameter 0 of a synth lane is its pitch, sent as pitch bend; the others keep their index.
     */
    public static int synthControlCc(int param) {
        return param == 0 ? -999 : param < 62 ? param : -1;
    }

    public static int masterMixCc(int slot) {
        return slotCc(2, 1, slot, 0);
    }

    public static int masterFxCc(int slot) {
        return slotCc(10, 1, slot, 0);
    }

    public static int masterFilterCc(int slot) {
        return slotCc(18, 1, slot, 0);
    }

    public static int masterAmpCc(int slot) {
        return slotCc(26, 1, slot, 0);
    }

    public static int masterChannelCc(int slot, int index) {
        return slotCc(34, 3, slot, index);
    }

    public static int masterSendCc(int slot, int index) {
        return slotCc(58, 2, slot, index);
    }

    public static int masterInsertCc(int slot, int index) {
        return slotCc(74, 1, slot, index);
    }

    public static int masterAuxCc(int slot, int index) {
        return slotCc(82, 1, slot, index);
    }

    // ControlPanelBase: the control an effect choice of each send or insert slot goes out as.
    public static final int[] sendEffectTypes = {masterSendCc(7, 0), masterSendCc(7, 1)};
    public static final int[] insertEffectTypes = {masterChannelCc(7, 0), masterChannelCc(7, 1), masterChannelCc(7, 2)};

    public static int drumCcValue(int cc, byte value) {
        return clamp(value);
    }

    public static int synthCcValue(int cc, byte value) {
        return clamp(value);
    }

    public static int masterCcValue(int cc, byte value) {
        return clamp(value);
    }

    public static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 127);
    }

    /**
     * The note id of an instrument track.
     */
    public static int trackNote(int track) {
        return track;
    }

    /**
     * Maps value in min..max onto the 14-bit pitch bend range: min gives 0, max 16383, the middle
     * 8191.
     */
    public static int scale(short value, int min, int max) {
        int clamped = Math.max(min, Math.min(max, value));
        return (clamped - min) * 16383 / (max - min);
    }
}
