package unnamed;

import java.util.Arrays;

/**
 * A lane of step values for a group of parameters: the cells of every bar and step, the base value
 * of each parameter, and the latch that stages recorded values. A cell value of -128 holds no value;
 * the value in force at a step is the last one set before it, round the pattern.
 */
public class ParamRef {
    public final int paramCount;
    public final Step[][] cells;
    public final byte[] defaults;
    /** base values being edited, taken over by commitEdit */
    public final byte[] edit;
    public ValueLatch latch;
    public boolean automated;

    public ParamRef(int paramCount, int bars, int width, ValueLatch latch) {
        this.paramCount = paramCount;
        this.latch = latch;
        cells = new Step[bars][width];
        for (Step[] bar : cells) {
            for (int step = 0; step < width; step++) {
                bar[step] = new Step(paramCount);
            }
        }
        defaults = new byte[paramCount];
        edit = new byte[paramCount];
        resetValues();
    }

    public void commitEdit() {
        System.arraycopy(edit, 0, defaults, 0, paramCount);
    }

    /**
     * The value in force at bar and step of a pattern of steps bars by width, or -128 when no step
     * sets one.
     */
    public byte getByte(int param, int bar, int step, int steps, int width) {
        int count = steps * width;
        int index = bar * width + step;
        for (int back = 0; back < count; back++) {
            int at = ((index - back) % count + count) % count;
            byte value = cells[at / width][at % width].values[param];
            if (value != -128) {
                return value;
            }
        }
        return -128;
    }

    /**
     * Same walk for a hires value, or -32640 when no step sets one.
     */
    public short getShort(int param, int bar, int step, int steps, int width) {
        int count = steps * width;
        int index = bar * width + step;
        for (int back = 0; back < count; back++) {
            int at = ((index - back) % count + count) % count;
            short value = cells[at / width][at % width].hiresValue(param);
            if (value != -32640) {
                return value;
            }
        }
        return -32640;
    }

    public short getDefaultShort(int param) {
        return (short) (defaults[param] << 8 | defaults[param + 1] & 0xff);
    }

    public void setValue(int param, short value) {
        defaults[param] = (byte) (value >> 8);
        defaults[param + 1] = (byte) value;
    }

    public void beginAutomation() {
        automated = true;
    }

    /**
     * Copies the value at bar and step to the same step of the other bars: mode 0 every bar, any
     * other mode only the bars after it.
     */
    public void propagateByte(int bar, int steps, int step, int param, int mode) {
        byte value = cells[bar][step].values[param];
        for (int other = mode == 0 ? 0 : bar + 1; other < steps; other++) {
            cells[other][step].values[param] = value;
        }
    }

    public void propagateShort(int bar, int steps, int step, int param, int mode) {
        propagateByte(bar, steps, step, param, mode);
        propagateByte(bar, steps, step, param + 1, mode);
    }

    /**
     * Base values go to the middle of the 0..127 range.
     */
    public void resetValues() {
        Arrays.fill(defaults, (byte) 64);
        Arrays.fill(edit, (byte) 64);
    }

    public void resetAutomation() {
        for (Step[] bar : cells) {
            for (Step cell : bar) {
                Arrays.fill(cell.values, (byte) -128);
            }
        }
        automated = false;
    }

    /**
     * True when any step within steps bars by width triggers or starts a note.
     */
    public boolean hasContent(int steps, int width) {
        for (int bar = 0; bar < steps; bar++) {
            for (int step = 0; step < width; step++) {
                Step cell = cells[bar][step];
                if (cell.active || cell.noteCount > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public void clear() {
        for (Step[] bar : cells) {
            for (Step cell : bar) {
                cell.clear();
            }
        }
        automated = false;
    }

    // Parameter dialogs (ParamDialogs, ParamSelectDialogs, SampleParamDialogs, ParameterDialogHelper):
    // a parameter is its base value, its step values and the value being edited; a hires parameter
    // is param and param + 1.

    /** The step values of param go; its base value stays. */
    public void clearParam(int param) {
        for (Step[] bar : cells) {
            for (Step cell : bar) {
                cell.values[param] = -128;
            }
        }
    }

    /** param goes back to the base value 64 without step values. */
    public void initialize(int param) {
        defaults[param] = edit[param] = 64;
        clearParam(param);
    }

    public void initializeTempo(int param) {
        initialize(param);
        initialize(param + 1);
    }

    /** param into the parameter clipboard. */
    public void copyParam(int param) {
        ParamSource.clipboard.take(this, param);
    }

    /** param from the parameter clipboard. */
    public void paste(int param) {
        ParamSource.clipboard.applyTo(this, param, Limits.minValue, -1, Limits.maxValue);
    }

    public void pasteTempo(int param) {
        paste(param);
        paste(param + 1);
    }

    /** param into the clipboard and back to its initial value. */
    public void moveParam(int param) {
        copyParam(param);
        initialize(param);
    }

    /** The value being edited goes back to the base value. */
    public void resetLinks(int param) {
        edit[param] = defaults[param];
    }

    /** The base value, and how many steps set their own. */
    public String getParamSummary(int param) {
        int steps = 0;
        for (Step[] bar : cells) {
            for (Step cell : bar) {
                if (cell.values[param] != -128) {
                    steps++;
                }
            }
        }
        return steps == 0 ? String.valueOf(defaults[param]) : defaults[param] + " (" + steps + " steps)";
    }
}
