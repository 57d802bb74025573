package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The recorder of an audio host. Rendered blocks pass through write, which mixes them to the take's
 * channel count, resamples them to its rate and stores them as big-endian float frames, keeping
 * the peak of every channel in levels for AudioWriter. A live capture (startCapture) takes the
 * blocks the host hands to capture until stopRecording.
 */
public class PresetFile {
    public float[] levels = new float[0];
    public SampleData capture;
    public boolean capturing;
    // resampling state: the last frame of the previous block and the position of the next output
    // frame, counted in source frames from the start of the next block
    public float[] last;
    public double phase;

    /** Starts a take: levels and the frame count of data go back to zero. */
    public synchronized void beginRecording(SampleData data) {
        levels = new float[data.channelCount];
        data.length = 0;
        capture = data;
        last = null;
        phase = 0.0;
    }

    public synchronized void startCapture(SampleData data) {
        beginRecording(data);
        capturing = true;
    }

    public synchronized boolean isActive() {
        return capturing;
    }

    // capture watchers (SoundSetController, ExportController): the size of the take so far in its
    // target format
    public synchronized int getRecordedBytes() {
        return capture == null ? 0 : capture.length * capture.channelCount * (capture.bitDepth / 8);
    }

    /** Ends a live capture; later blocks are dropped. */
    public synchronized void stopRecording() {
        capturing = false;
    }

    public synchronized void finishRecording(DataOutputStream out) throws IOException {
        out.flush();
    }

    /** Called by the host with every rendered block; records it while a live capture runs. */
    public synchronized void capture(float[][] channels, int frames, int rate) throws IOException {
        if (capturing && capture != null && capture.output != null) {
            write(capture.output, channels, frames, rate);
        }
    }

    /**
     * Writes frames of channels (one array per channel, at rate) into out as frames of the current
     * take. Mono takes get the mean of all channels, a mono source feeds every channel.
     */
    public synchronized void write(DataOutputStream out, float[][] channels, int frames, int rate) throws IOException {
        SampleData data = capture;
        int count = data.channelCount;
        int sources = channels.length;
        double step = (double) rate / data.sampleRate;
        double position = phase;
        while (position <= frames - 1) {
            int index = (int) Math.floor(position);
            float fraction = (float) (position - index);
            for (int c = 0; c < count; c++) {
                float sample = 0.0f;
                int first = count == 1 ? 0 : Math.min(c, sources - 1);
                int end = count == 1 ? sources : first + 1;
                for (int s = first; s < end; s++) {
                    float a = index < 0 ? last[s] : channels[s][index];
                    float b = index + 1 < frames ? channels[s][index + 1] : a;
                    sample += a + (b - a) * fraction;
                }
                sample /= end - first;
                out.writeFloat(sample);
                levels[c] = Math.max(levels[c], Math.abs(sample));
            }
            data.length++;
            position += step;
        }
        phase = position - frames;
        if (frames > 0) {
            last = new float[sources];
            for (int s = 0; s < sources; s++) {
                last[s] = channels[s][frames - 1];
            }
        }
    }

    /**
     * What one export or recording produces: the file (folder/name plus the audio extension), its
     * format, and the take while it records.
     */
    public static class SampleData {
        public String name;
        public String folder;
        public DataOutputStream output;
        public int sampleRate = -1;
        public int bitDepth = -1;
        public int channelCount = -1;
        /** 0 as rendered, 1 normalized, 2 limited */
        public int format = -1;
        public boolean dither;
        public boolean floatFormat;
        public int freeSpaceAtStart;
        /** frames recorded so far */
        public int length;
        // mic recording (SoundSetController): the input the take records from
        public SampleRecorder source;

        public int getLength() {
            return length;
        }

        public int bytesPerSecond() {
            return sampleRate * channelCount * bitDepth / 8;
        }
    }

    // ExportController's instant export watcher: a live recording stops at 15 minutes, or
    // when less than 10 MB of the storage free at its start is left
    public static boolean exceedsMaxLength(int seconds) {
        return seconds >= 15 * 60;
    }

    public static boolean exceedsFreeSpace(int freeAtStart, int usedSinceStart) {
        return freeAtStart - usedSinceStart < 10;
    }
}
