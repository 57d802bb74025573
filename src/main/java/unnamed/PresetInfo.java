package unnamed;

import android.content.res.Resources;

/**
 * The MIDI controller chart of a track kind (4 instrument tracks, 1 audio tracks): every
 * controller number with the track value it moves, -1 for none.
 */
public class PresetInfo {
    public final int[] ids = new int[128];
    public final String[] names = new String[128];
    public final NoteMap controllers;

    public PresetInfo(NoteMap controllers) {
        this.controllers = controllers;
        for (int i = 0; i < 128; i++) {
            ids[i] = i;
            names[i] = "CC " + i;
        }
    }

    public static PresetInfo of(int category) {
        return new PresetInfo(category == 4 ? MidiMapping.instrumentControllers : MidiMapping.audioControllers);
    }

    public int[] ids() {
        return ids;
    }

    public String[] names() {
        return names;
    }

    /** the value moved by controller id */
    public int value(int id) {
        return controllers.indexOf(id);
    }

    public static String format(int value, int category, Resources resources) {
        return value < 0 ? "-" : "Value " + (value + 1);
    }
}
