package unnamed;

/**
 * A control-rate signal source: each render fills buffer with one value per sample; gain and
 * output are what other sources mix from it.
 */
public abstract class Source {
    public static final int BLOCK_SIZE = 64;

    public float[] buffer = new float[0];
    public float gain;
    public float output;
    public boolean bipolar = true;
    public boolean active;
    public SourceHost host;

    public abstract void render(int samples);

    public void setActive(boolean active) {
        this.active = active;
    }

    public void resetState() {
    }

    /**
     * Binds the source to the host; with allocate, the buffer is sized to the host's frame count.
     */
    public void bind(SourceHost host, boolean allocate) {
        this.host = host;
        if (allocate)
            buffer = new float[host.getFrameCount()];
    }
}
