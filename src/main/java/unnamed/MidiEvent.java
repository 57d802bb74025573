package unnamed;

/**
 * One event of a MIDI file track: a message at a tick.
 */
public class MidiEvent {
    public MidiMessage message;
    public long tick;

    public MidiEvent(MidiMessage message, long tick) {
        this.message = message;
        this.tick = tick;
    }

    public long tick() {
        return tick;
    }

    public MidiMessage message() {
        return message;
    }
}
