package unnamed;

/**
 * An audio slot of the mixer: an instrument voice pair, an insert effect or a send, with the
 * buffer of one host block.
 */
public class SlotParams {
    public int sampleRate;
    public boolean insert;
    public int channels;
    public float[][] buffer;

    public void setup(SourceHost host, boolean insert, int channels) {
        this.sampleRate = host.getSampleRate();
        this.insert = insert;
        this.channels = channels;
        buffer = new float[Math.max(channels, 1)][host.getBufferLength()];
    }
}
