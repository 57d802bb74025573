package unnamed;

/**
 * A table of MIDI notes by position: lookup gives the note at a position, indexOf the position of a
 * note. -1 stands for none either way.
 */
public class NoteMap {
    public int[] notes;

    public NoteMap(int... notes) {
        this.notes = notes;
    }

    public int lookup(int index) {
        return index >= 0 && index < notes.length ? notes[index] : -1;
    }

    public int indexOf(int note) {
        for (int i = 0; i < notes.length; i++) {
            if (notes[i] == note) {
                return i;
            }
        }
        return -1;
    }
}
