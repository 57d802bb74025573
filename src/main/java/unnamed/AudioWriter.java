package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Turns a raw take (interleaved big-endian float frames) into a WAV file in the format of an
 * AudioFormatInfo: 8, 16 or 24-bit integer PCM or 32-bit float. The three entries match the
 * processing choices of the export settings: as rendered, normalized, limited.
 */
public abstract class AudioWriter {
    public static final int BLOCK_FRAMES = 4096;

    /**
     * levels holds the peak of each channel over the take. With asRendered the samples keep their
     * level and only clip at full scale. Otherwise one gain for all channels brings the loudest
     * peak to full scale. callback, when non-null, hears onEdit after every block.
     */
    public static void writeWave(DataInputStream in, DataOutputStream out, AudioFormatInfo info, float[] levels,
            boolean asRendered, EditCallback callback) throws IOException {
        float gain = 1.0f;
        if (!asRendered && levels != null) {
            float peak = 0.0f;
            for (float level : levels) {
                peak = Math.max(peak, level);
            }
            if (peak > 0.0f) {
                gain = 1.0f / peak;
            }
        }
        write(in, out, info, gain, false, callback);
    }

    /**
     * Writes the take through a soft limiter: levels below 0.9 pass unchanged, louder ones are bent
     * towards full scale so that no sample clips.
     */
    public static void writeEncoded(DataInputStream in, DataOutputStream out, AudioFormatInfo info,
            EditCallback callback) throws IOException {
        write(in, out, info, 1.0f, true, callback);
    }

    public static float limit(float sample) {
        float magnitude = Math.abs(sample);
        if (magnitude <= 0.9f) {
            return sample;
        }
        float bent = 0.9f + 0.1f * (float) Math.tanh((magnitude - 0.9f) / 0.1f);
        return sample < 0.0f ? -bent : bent;
    }

    public static void write(DataInputStream in, DataOutputStream out, AudioFormatInfo info, float gain,
            boolean limited, EditCallback callback) throws IOException {
        int frames = info.frameCount();
        int bytes = info.bitDepth / 8;
        int dataBytes = frames * info.bytesPerFrame();
        writeHeader(out, info, dataBytes);
        boolean swap = !info.bigEndian;
        // one least significant bit of the target depth, the width of the triangular dither
        double lsb = 1.0 / (1 << (info.bitDepth - 1));
        boolean dither = info.dither && info.bitDepth <= 16;
        Random random = new Random();
        byte[] buffer = new byte[BLOCK_FRAMES * info.bytesPerFrame()];
        int done = 0;
        while (done < frames) {
            int count = Math.min(BLOCK_FRAMES, frames - done);
            int pos = 0;
            for (int i = 0; i < count * info.channelCount; i++) {
                float sample = in.readFloat() * gain;
                if (limited) {
                    sample = limit(sample);
                }
                if (info.isFloat()) {
                    pos = put(buffer, pos, Float.floatToIntBits(sample), 4, swap);
                    continue;
                }
                double value = sample;
                if (dither) {
                    value += (random.nextDouble() - random.nextDouble()) * lsb;
                }
                long max = (1L << (info.bitDepth - 1)) - 1;
                long scaled = Math.round(value * max);
                scaled = Math.max(-max - 1, Math.min(max, scaled));
                if (bytes == 1 && !info.signed8) {
                    scaled += 128;
                }
                pos = put(buffer, pos, (int) scaled, bytes, swap);
            }
            out.write(buffer, 0, pos);
            done += count;
            if (callback != null) {
                callback.onEdit();
            }
        }
        out.flush();
    }

    /** Puts the low count bytes of value, least significant first when swap is set. */
    public static int put(byte[] buffer, int pos, int value, int count, boolean swap) {
        for (int i = 0; i < count; i++) {
            int shift = swap ? 8 * i : 8 * (count - 1 - i);
            buffer[pos++] = (byte) (value >> shift);
        }
        return pos;
    }

    public static void writeHeader(DataOutputStream out, AudioFormatInfo info, int dataBytes) throws IOException {
        boolean swap = !info.bigEndian;
        byte[] header = new byte[44];
        System.arraycopy((info.bigEndian ? "RIFX" : "RIFF").getBytes("US-ASCII"), 0, header, 0, 4);
        put(header, 4, 36 + dataBytes, 4, swap);
        System.arraycopy("WAVEfmt ".getBytes("US-ASCII"), 0, header, 8, 8);
        put(header, 16, 16, 4, swap);
        // format tag 3 is IEEE float, 1 integer PCM
        put(header, 20, info.isFloat() ? 3 : 1, 2, swap);
        put(header, 22, info.channelCount, 2, swap);
        put(header, 24, info.sampleRate, 4, swap);
        put(header, 28, info.sampleRate * info.bytesPerFrame(), 4, swap);
        put(header, 32, info.bytesPerFrame(), 2, swap);
        put(header, 34, info.bitDepth, 2, swap);
        System.arraycopy("data".getBytes("US-ASCII"), 0, header, 36, 4);
        put(header, 40, dataBytes, 4, swap);
        out.write(header);
    }
}
