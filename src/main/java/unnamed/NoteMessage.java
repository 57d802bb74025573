package unnamed;

/**
 * A note-on (0x90) or note-off (0x80) message.
 */
public class NoteMessage extends MidiMessage {

    public NoteMessage(int command, int channel, int note, int velocity) {
        super(command | channel & 0x0F, 0, new byte[]{(byte) (note & 0x7F), (byte) (velocity & 0x7F)});
    }

    public int note() {
        return data[0];
    }

    public int velocity() {
        return data[1];
    }

    /** A note-on with velocity 0 ends a note too. */
    public boolean isNoteOn() {
        return command() == 0x90 && velocity() > 0;
    }
}
