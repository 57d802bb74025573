package unnamed;

/**
 * Something that renders a sample into output buffers, block by block.
 */
public abstract class AudioSource {
    public Sample sample;
    public boolean inUse;

    /**
     * Renders up to nSamples frames from time elapsed (seconds) on, and reports in result how
     * many frames it wrote and how much time they took.
     */
    public abstract void render(float[][] outputs, float elapsed, float[] params, float bpm, float fs, int nSamples, ProcessResult result);

    /** The sound an AudioSource plays: its length in seconds. */
    public static class Sample {
        public float duration;
    }
}
