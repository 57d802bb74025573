package unnamed;

/**
 * A sample in memory, as the sample editor, the sample loaders and the track devices hold it: one
 * array of frames per channel, each value from -1 to 1, at rate frames per second. bitDepth is the
 * depth it was read with (32 float), the one it is written back with.
 */
public class SampleData {
    public float[][] channels;
    public int sampleRate;
    public int bitDepth;

    public SampleData(float[][] channels, int sampleRate, int bitDepth) {
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.bitDepth = bitDepth;
    }

    /** An empty sample of the given shape. */
    public SampleData(int channelCount, int frames, int sampleRate, int bitDepth) {
        this(new float[channelCount][frames], sampleRate, bitDepth);
    }

    public static SampleData copyOf(SampleData data) {
        float[][] channels = new float[data.channels.length][];
        for (int c = 0; c < channels.length; c++) {
            channels[c] = data.channels[c].clone();
        }
        return new SampleData(channels, data.sampleRate, data.bitDepth);
    }

    public int rate() {
        return sampleRate;
    }

    public int frames() {
        return channels[0].length;
    }

    public int channelCount() {
        return channels.length;
    }
}
