/*
 * Holds one step's parameter values and its notes. The notes are kept in four parallel arrays
 * (note, velocity, length, offset) whose first noteCount entries are live. addNote grows the
 * arrays one slot at a time and overwrites a note already present, clear resets the count without
 * shrinking them, and copyFrom gives this step its own copies of the other step's note arrays.
 */
package unnamed;

import java.util.Arrays;

/**
 * One step of a pattern lane: per-parameter values (-128 for none, a hires value in two bytes), the
 * trigger with its velocity, timing and condition, and the notes that start on it.
 */
public class Step {
    public final byte[] values;
    public boolean active;
    public boolean skipped;
    public byte velocity = 100;
    public byte velocityRange;
    public byte microOffset;
    public int condition;
    public int noteCount;
    public byte[] notes = new byte[0];
    public byte[] velocities = new byte[0];
    public short[] lengths = new short[0];
    public byte[] offsets = new byte[0];

    public Step(int paramCount) {
        values = new byte[paramCount];
        Arrays.fill(values, (byte) -128);
    }

    public void setVelocity(byte velocity) {
        this.velocity = velocity;
    }

    /**
     * Adds a note of length steps; the same note already on the step is replaced.
     */
    public void addNote(short length, byte note, byte velocity, byte offset) {
        // The search scans only the live entries, so a note already on the step is found and
        // overwritten; otherwise index ends at noteCount.
        int index = 0;
        while (index < noteCount && notes[index] != note) {
            index++;
        }
        // The arrays grow only when no spare slot remains past noteCount, so after clear the old
        // capacity is reused.
        if (index == notes.length) {
            notes = Arrays.copyOf(notes, index + 1);
            velocities = Arrays.copyOf(velocities, index + 1);
            lengths = Arrays.copyOf(lengths, index + 1);
            offsets = Arrays.copyOf(offsets, index + 1);
        }
        notes[index] = note;
        velocities[index] = velocity;
        lengths[index] = length;
        offsets[index] = offset;
        if (index == noteCount) {
            noteCount++;
        }
    }

    public void setShort(int param, short value) {
        values[param] = (byte) (value >> 8);
        values[param + 1] = (byte) value;
    }

    public short hiresValue(int param) {
        // The low byte is masked so its sign does not spread: bytes 1 and -1 give 256 | 255 = 511,
        // not -1.
        return (short) (values[param] << 8 | values[param + 1] & 0xff);
    }

    public void copyFrom(Step other) {
        // When the two steps have different parameter counts, only the overlapping values are
        // copied.
        System.arraycopy(other.values, 0, values, 0, Math.min(values.length, other.values.length));
        active = other.active;
        skipped = other.skipped;
        velocity = other.velocity;
        velocityRange = other.velocityRange;
        microOffset = other.microOffset;
        condition = other.condition;
        noteCount = other.noteCount;
        notes = other.notes.clone();
        velocities = other.velocities.clone();
        lengths = other.lengths.clone();
        offsets = other.offsets.clone();
    }

    public void clear() {
        Arrays.fill(values, (byte) -128);
        active = false;
        skipped = false;
        noteCount = 0;
    }
}
