package unnamed;

/**
 * The division word of a MIDI file: ticks per quarter note, or SMPTE frames per second and ticks
 * per frame, which give ticks per beat only at a known tempo.
 */
public class TimeBase {
    public int division;

    public TimeBase(int division) {
        this.division = division;
    }

    public boolean isSmpte() {
        return (division & 0x8000) != 0;
    }

    public long ticksPerBeat(float tempo) {
        if (!isSmpte()) {
            return division & 0x7FFF;
        }
        int frames = -(byte) (division >> 8);
        // 29 stands for 29.97 drop-frame
        double rate = frames == 29 ? 29.97 : frames;
        return Math.max(1L, Math.round(rate * (division & 0xFF) * 60.0 / tempo));
    }
}
