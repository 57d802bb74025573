package unnamed;

/**
 * A MIDI output port by number, open until it is closed. DEFAULT stands for no port and is never
 * open.
 */
public class MidiPort {
    public static final MidiPort DEFAULT = new MidiPort(-1);
    public final int number;
    public boolean open = true;

    public MidiPort(int number) {
        this.number = number;
    }

    public boolean isOpen() {
        return open && number >= 0;
    }
}
