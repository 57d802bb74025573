/*
 * Loads a WAV sample into memory through SampleReader and writes sample data back as a
 * little-endian WAV file. save chooses a depth, writes the header, then converts the channels
 * block by block into interleaved frames. The callback hears onEdit once after the header and then
 * a percentage after each block. Read and write failures are rethrown as RuntimeException, naming
 * the path.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Loads samples into memory and writes them back as WAV files in the depth they were read with
 * (8, 16, 24-bit integer or 32-bit float), little-endian.
 */
public class SampleLoader {
    public static SampleData load(SetInfo info, EditCallback callback) {
        try {
            return SampleReader.readData(info.path, callback);
        } catch (IOException e) {
            throw new RuntimeException("Unable to load '" + info.path + "'!", e);
        }
    }

    public static void save(SampleData data, String path, EditCallback callback) {
        // Any depth other than 8, 24 or 32 is written as 16-bit; for example, a 12-bit source is
        // saved as 16-bit.
        int depth = data.bitDepth == 8 || data.bitDepth == 24 || data.bitDepth == 32 ? data.bitDepth : 16;
        int frames = data.frames();
        int channelCount = data.channelCount();
        AudioFormatInfo info = new AudioFormatInfo(data.sampleRate, depth, channelCount, false, frames * 4 * channelCount,
                false, false);
        File file = new File(path);
        // A bare file name has no parent directory, so there is nothing to create.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            AudioWriter.writeHeader(out, info, frames * info.bytesPerFrame());
            if (callback != null) {
                callback.onEdit();
            }
            int bytes = depth / 8;
            // The largest positive integer sample: 32767 for 16-bit, 127 for 8-bit.
            long max = (1L << (depth - 1)) - 1;
            byte[] block = new byte[SampleReader.BLOCK_FRAMES * info.bytesPerFrame()];
            for (int frame = 0; frame < frames; frame += SampleReader.BLOCK_FRAMES) {
                int count = Math.min(SampleReader.BLOCK_FRAMES, frames - frame);
                int pos = 0;
                for (int f = frame; f < frame + count; f++) {
                    for (int c = 0; c < channelCount; c++) {
                        float sample = data.channels[c][f];
                        if (info.isFloat()) {
                            pos = AudioWriter.put(block, pos, Float.floatToIntBits(sample), 4, true);
                            continue;
                        }
                        // Clamps to the signed range, e.g. -32768..32767 at 16-bit, so input
                        // beyond ±1.0 saturates instead of wrapping.
                        long scaled = Math.max(-max - 1, Math.min(max, Math.round(sample * (double) max)));
                        if (bytes == 1) {
                            // 8-bit WAV data is unsigned, so -1.0 becomes -127 + 128 = 1 and 0.0
                            // becomes 128.
                            scaled += 128;
                        }
                        pos = AudioWriter.put(block, pos, (int) scaled, bytes, true);
                    }
                }
                out.write(block, 0, pos);
                if (callback != null) {
                    // With 20000 frames the first block of 8192 reports 40 and the last reports
                    // 100.
                    callback.onProgress((int) (100L * (frame + count) / frames));
                }
            }
            // Closing here lets a failed flush reach the catch; clearing out stops finally from
            // closing it again.
            out.close();
            out = null;
        } catch (IOException e) {
            throw new RuntimeException("Unable to write '" + path + "'!", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
