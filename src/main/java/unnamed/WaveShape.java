package unnamed;

/**
 * One LFO wave. The phase runs from 0 to 1024 per period and advances by increment per sample.
 * A sync source restarts the period; resetPhase, when not negative, is the phase it restarts at.
 */
public abstract class WaveShape {
    public Source[] syncSources;
    public int[] syncHashes;
    /** output inverted */
    public boolean inverted;
    /** one period only, then the value is held */
    public boolean singleCycle;
    public boolean cycleDone;
    public boolean syncPending;
    public boolean active;
    public boolean special;

    public float position;
    public float increment;
    /** a period spans cycleLength / cycleScale samples */
    public float cycleLength = 44100f;
    public float cycleScale;
    public float resetPhase = -1f;
    public float amount = 1f;
    public float value;
    public float sampleRate = 44100f;

    public abstract void fillBuffer(float[] buffer, int num);

    public void attach(SourceHost host, Source[] sources, int[] indices) {
        syncSources = sources;
        syncHashes = indices;
        sampleRate = host.getSampleRate();
        cycleLength = sampleRate;
    }

    /**
     * A sync point is a rising zero crossing, within the block before pos, of a source that is
     * switched on (index 1).
     */
    public boolean isSyncPoint(int pos, Source[] sources, int[] indices) {
        if (pos < Source.BLOCK_SIZE)
            return false;
        for (int i = 0; i < sources.length; i++) {
            float[] b = sources[i].buffer;
            if (indices[i] == 1 && pos < b.length && b[pos - Source.BLOCK_SIZE] <= 0f && b[pos] > 0f)
                return true;
        }
        return false;
    }

    /** frequency in Hz */
    public void setRate(float frequency) {
        cycleScale = frequency;
        increment = 1024f * frequency / sampleRate;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public void setOffset(float phase) {
        resetPhase = phase;
        syncPending = true;
    }

    /** takes over from another shape: its level, and the value it stopped at */
    public void morphFrom(float amount, float startValue) {
        this.amount = amount;
        value = startValue;
    }
}
