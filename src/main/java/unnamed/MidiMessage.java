package unnamed;

/**
 * The bytes of a MIDI message as a file stores them. Meta events start with 0xFF and their type;
 * their payload is in data.
 */
public class MidiMessage {
    public int status;
    public int type;
    public byte[] data;

    public MidiMessage(int status, int type, byte[] data) {
        this.status = status;
        this.type = type;
        this.data = data;
    }

    public boolean isMeta() {
        return status == 0xFF;
    }

    public int command() {
        return status & 0xF0;
    }

    public int channel() {
        return status & 0x0F;
    }
}
