package unnamed;

import com.jalvilix.audio.composer.SequencerEvent;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Something events are addressed to by id: byte parameters, a suspend switch, and the note it was
 * last told to start (note -1 when none sounds). dispatch applies an event: type 0 starts or stops
 * a note (value -1 for the holder's own note, parameter 14), 3 sets a byte parameter, 4 a hires
 * one, 5 selects a program.
 */
public abstract class ParameterHolder {
    public static final AtomicInteger ids = new AtomicInteger();
    public final int id = ids.incrementAndGet();
    public byte[] values = new byte[0];
    public boolean suspended;
    public int note = -1;
    public int velocity;
    public int program;

    public void initParameters(int count) {
        values = new byte[count];
        Arrays.fill(values, (byte) 64);
    }

    public byte getValue(int parameterIndex) {
        return values[parameterIndex];
    }

    public void setValue(int parameterIndex, byte value) {
        values[parameterIndex] = value;
    }

    public void dispatch(SequencerEvent event) {
        switch (event.type) {
            case 0:
                if (event.enabled) {
                    note = event.value >= 0 ? event.value : values.length > 14 ? values[14] : 60;
                    velocity = event.velocity;
                } else if (event.value < 0 || event.value == note) {
                    note = -1;
                }
                break;
            case 3:
                setValue(event.controller, (byte) event.value);
                break;
            case 4:
                ((HiresParameterSource) this).setHiresValue(event.controller, (short) event.value);
                break;
            case 5:
                program = event.value;
                break;
            default:
                AppLog.error("ERROR: Unsupported event type: ", event.type);
                break;
        }
    }
}
