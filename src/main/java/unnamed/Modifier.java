package unnamed;

/**
 * One sample place of a device: a pad's step, an oscillator's pattern, an entry of a modifier
 * group. It holds a sample (with its audio once loaded); while a new sample is tried the one before
 * stays in previous, until commit keeps the new one or revert goes back.
 */
public class Modifier extends SampleBinding {
    public SetInfo previous;
    public boolean trying;
    /** where activate puts this modifier: its bank and the pattern index in it */
    public SampleBank bank;
    public int index;

    public void loadSample(SetInfo info, EditCallback callback) {
        info.audio = SampleLoader.load(info, callback);
        if (!trying) {
            previous = sample;
            trying = true;
        }
        sample = info;
    }

    public void commit() {
        previous = null;
        trying = false;
    }

    public void revert() {
        if (trying) {
            sample = previous;
        }
        commit();
    }

    /** Makes this the bank's modifier for its pattern. */
    public void activate() {
        bank.samples[index] = this;
    }

    /** Hands back a modifier lent by a pan target; the sample it took stays. */
    public void release() {
        commit();
    }

    /** Empties the place. */
    public void clear() {
        sample = null;
        commit();
    }
}
