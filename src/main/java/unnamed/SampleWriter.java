/*
 * Streams one AudioSource into output buffers block by block and tracks playback progress in
 * elapsed. start or startWithOffset must come before fillBuffers. The value -1 in elapsed marks
 * the writer as idle.
 */
package unnamed;

public class SampleWriter {
    public AudioSource renderer;
    public ProcessResult result;
    public float elapsed;
    public boolean finished;
    public float[] silenceBuffer;

    {
        result = new ProcessResult();
        reset();
        silenceBuffer = AudioDefaults.host.silenceBuffer;
    }

    /**
     * Returns true while the source has more to play. A short block, or a set finished flag, pads
     * the rest of every channel with silence and resets: with nSamples 256 and 100 written, 156
     * samples from offset 100 become silent. A render that throws counts as 0 written, which
     * leaves the whole block silent. silenceBuffer must hold at least nSamples values.
     */
    public boolean fillBuffers(float[][] outputs,  float[] params, float bpm, float fs, int nSamples) {
        try {
            renderer.render(outputs, elapsed, params, bpm, fs, nSamples, result);
        } catch (RuntimeException e) {
            result.sampleCount = 0;
        }
        int samplesWritten = result.sampleCount;

        if (!finished && (samplesWritten >= nSamples)) {
            elapsed += result.timeAdvanced;

            if (elapsed >= renderer.sample.duration) {
                reset();
                return false;
            }
        } else {
            final int lastOffset = samplesWritten;
            final int fillLength = nSamples - lastOffset;

            // Fill the buffer...
            for (float[] b : outputs) {
                System.arraycopy(silenceBuffer, 0, b, lastOffset, fillLength);
            }
            reset();
            return false;
        }
        return true;
    }


    public void reset() {
        renderer = null;
        elapsed = -1.0F;
        finished = false;
    }

    public void start(AudioSource audioSource) {
        audioSource.inUse = true;
        this.renderer = audioSource;
        elapsed = 0.0F;
        finished = false;
    }

    public void startWithOffset(AudioSource audioSource, float startElapsed) {
        audioSource.inUse = true;
        this.renderer = audioSource;
        elapsed = startElapsed;
        finished = false;
    }

    public boolean isIdle() {
        return elapsed == -1.0F;
    }
}
