package unnamed;

/**
 * How instruments, audio tracks and step parameters meet MIDI. Drum instruments play General MIDI
 * drum notes (drumMap) or consecutive keys from C1 (kitMap). Step parameters become controllers:
 * a parameter index gives a controller id (-1 for none), and the controller tables give its
 * control change number. Controller -999 is the pitch, sent as pitch bend.
 */
public abstract class MidiMapping {
    public static final int PITCH = -999;
    /** kick, snare, rim, clap, closed hat, open hat, low, mid and high tom, crash, ride, cowbell,
     * tambourine, pedal hat, floor tom, high mid tom */
    public static NoteMap drumMap = new NoteMap(36, 38, 37, 39, 42, 46, 45, 47, 50, 49, 51, 56, 54, 44, 41, 48);
    public static NoteMap kitMap = new NoteMap(36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51);
    /** controller ids: volume, pan, cutoff, resonance, attack, release, decay, modulation */
    public static NoteMap instrumentControllers = new NoteMap(7, 10, 74, 71, 73, 72, 75, 1);
    public static NoteMap audioControllers = new NoteMap(7, 10, 74, 71, 73, 72, 75, 1);
    /** controller id of each step parameter of an instrument, by parameter index */
    public static int[] instrumentParams = {0, 1, 2, 3, 4, 5, 6, 7};
    /** controller id of each step parameter of an audio track, by parameter index */
    public static int[] audioParams = {0, 1, 2, 3, 4, 5, 6, 7, PITCH};

    /** The drum-map position of instrument index. */
    public static int instrumentNote(int index) {
        return index < drumMap.notes.length ? index : -1;
    }

    public static int instrumentController(int param) {
        return param >= 0 && param < instrumentParams.length ? instrumentParams[param] : -1;
    }

    public static int audioController(int param) {
        return param >= 0 && param < audioParams.length ? audioParams[param] : -1;
    }

    /** Step values are 0..127; anything outside is clamped. */
    public static int instrumentControllerValue(int controller, byte value) {
        return Math.max(0, Math.min(127, value));
    }

    public static int audioControllerValue(int controller, byte value) {
        return Math.max(0, Math.min(127, value));
    }

    /** Maps value from min..max onto the pitch bend range 0..16383. */
    public static int scale(short value, int min, int max) {
        int clamped = Math.max(min, Math.min(max, value));
        return (int) ((long) (clamped - min) * 16383 / (max - min));
    }
}
