package unnamed;

/**
 * Names of patterns and tracks as the app shows them and writes them into files.
 */
public abstract class NoteNameFormatter {

    /** A pattern number as bank letter and place: with 16 per bank, 0 is "A-01" and 17 "B-02". */
    public static String format(int index, int perBank) {
        int place = index % perBank + 1;
        return (char) ('A' + index / perBank) + "-" + (place < 10 ? "0" : "") + place;
    }

    public static String instrumentName(int index) {
        return "Instrument " + (index + 1);
    }

    public static String audioName(int index) {
        return "Audio " + (index + 1);
    }

    /** the MIDI track that carries count drum instruments as General MIDI drums */
    public static String drumTrackName(int count) {
        return "Drums 1-" + count;
    }

    /** the MIDI track that carries count drum instruments as consecutive keys */
    public static String kitTrackName(int count) {
        return "Kit 1-" + count;
    }
}
