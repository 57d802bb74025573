package unnamed;

/**
 * The target format of a WAV file and the length of the raw take it is made from. A take holds
 * interleaved 32-bit float frames, big-endian, as PresetFile records them.
 */
public class AudioFormatInfo {
    public int sampleRate;
    public int bitDepth;
    public int channelCount;
    /** true writes a big-endian RIFX file instead of a RIFF one */
    public boolean bigEndian;
    /** bytes of raw take data */
    public int dataLength;
    /** true writes 8-bit samples signed instead of offset by 128 */
    public boolean signed8;
    /** true adds triangular dither before samples are rounded to 8 or 16 bits */
    public boolean dither;

    public AudioFormatInfo(int sampleRate, int bitDepth, int channelCount, boolean bigEndian, int dataLength,
            boolean signed8, boolean dither) {
        this.sampleRate = sampleRate;
        this.bitDepth = bitDepth;
        this.channelCount = channelCount;
        this.bigEndian = bigEndian;
        this.dataLength = dataLength;
        this.signed8 = signed8;
        this.dither = dither;
    }

    /** 32 bits are written as IEEE float, every other depth as integer PCM. */
    public boolean isFloat() {
        return bitDepth == 32;
    }

    public int frameCount() {
        return dataLength / 4 / channelCount;
    }

    public int bytesPerFrame() {
        return bitDepth / 8 * channelCount;
    }
}
