package unnamed;

import java.util.Random;

/**
 * The sample editor's edits. Each takes a sample and a range of frames (start and end both
 * included) and returns a new sample; the one passed in is left as it was. callback, when not
 * null, hears onEdit once and then the share done in percent. A thread interrupted while an edit
 * runs ends it with EditCancelledException.
 */
public class SampleEditing {
    /** frames a click may span for declick, and how far a click stands out of its neighbours */
    public static final int CLICK_SPAN = 4;
    public static final float CLICK_LEVEL = 0.3f;
    public static final float CLIP_LEVEL = 0.999f;

    public static int clamp(SampleData data, int frame) {
        return Math.max(0, Math.min(data.frames() - 1, frame));
    }

    public static void begin(EditCallback callback) {
        if (callback != null) {
            callback.onEdit();
        }
    }

    /** Reports that done of total channels (or steps) are through, and honours a cancel. */
    public static void step(EditCallback callback, int done, int total) {
        if (Thread.currentThread().isInterrupted()) {
            throw new EditCancelledException();
        }
        if (callback != null) {
            callback.onProgress(100 * done / Math.max(1, total));
        }
    }

    public static SampleData extract(SampleData data, int start, int end, EditCallback callback) {
        int from = clamp(data, Math.min(start, end));
        int to = clamp(data, Math.max(start, end));
        begin(callback);
        float[][] channels = new float[data.channelCount()][];
        for (int c = 0; c < channels.length; c++) {
            channels[c] = new float[to + 1 - from];
            System.arraycopy(data.channels[c], from, channels[c], 0, to + 1 - from);
            step(callback, c + 1, channels.length);
        }
        return new SampleData(channels, data.sampleRate, data.bitDepth);
    }

    public static SampleData remove(SampleData data, int start, int end, EditCallback callback) {
        int from = clamp(data, Math.min(start, end));
        int to = clamp(data, Math.max(start, end));
        begin(callback);
        int frames = data.frames() - (to + 1 - from);
        float[][] channels = new float[data.channelCount()][frames];
        for (int c = 0; c < channels.length; c++) {
            System.arraycopy(data.channels[c], 0, channels[c], 0, from);
            System.arraycopy(data.channels[c], to + 1, channels[c], from, data.frames() - to - 1);
            step(callback, c + 1, channels.length);
        }
        return new SampleData(channels, data.sampleRate, data.bitDepth);
    }

    /** How many frames of rate frames last at targetRate. */
    public static int convertLength(int rate, int frames, int targetRate) {
        return (int) Math.round((double) frames * targetRate / rate);
    }

    /**
     * input at the rate and channel count of format: resampled linearly, a mono input copied to
     * every channel, extra channels dropped or, from more than one, the last one repeated.
     */
    public static float[][] conform(SampleData input, SampleData format) {
        int frames = convertLength(input.sampleRate, input.frames(), format.sampleRate);
        float[][] channels = new float[format.channelCount()][];
        for (int c = 0; c < channels.length; c++) {
            float[] source = input.channels[Math.min(c, input.channelCount() - 1)];
            channels[c] = frames == source.length ? source.clone() : resample(source, frames);
        }
        return channels;
    }

    public static float[] resample(float[] source, int frames) {
        float[] result = new float[frames];
        if (source.length == 0) {
            return result;
        }
        double step = frames > 1 ? (double) (source.length - 1) / (frames - 1) : 0.0;
        for (int i = 0; i < frames; i++) {
            double position = i * step;
            int index = (int) position;
            float fraction = (float) (position - index);
            float a = source[index];
            float b = index + 1 < source.length ? source[index + 1] : a;
            result[i] = a + (b - a) * fraction;
        }
        return result;
    }

    public static SampleData insert(SampleData data, SampleData input, int position, EditCallback callback) {
        return combine(data, input, position, 3, callback);
    }

    /**
     * Lays input over data from position on, lengthening data where input runs past its end. With
     * average each frame is the mean of both, without it their sum, held within -1 to 1.
     */
    public static SampleData mix(SampleData data, SampleData input, int position, boolean average, EditCallback callback) {
        return combine(data, input, position, average ? 1 : 2, callback);
    }

    public static SampleData overwrite(SampleData data, SampleData input, int position, EditCallback callback) {
        return combine(data, input, position, 0, callback);
    }

    /** mode 0 replaces, 1 averages, 2 adds, 3 inserts */
    public static SampleData combine(SampleData data, SampleData input, int position, int mode, EditCallback callback) {
        int at = Math.max(0, Math.min(data.frames(), position));
        begin(callback);
        float[][] added = conform(input, data);
        float[][] channels = new float[data.channelCount()][];
        for (int c = 0; c < channels.length; c++) {
            float[] source = data.channels[c];
            if (mode == 3) {
                channels[c] = new float[source.length + added[c].length];
                System.arraycopy(source, 0, channels[c], 0, at);
                System.arraycopy(added[c], 0, channels[c], at, added[c].length);
                System.arraycopy(source, at, channels[c], at + added[c].length, source.length - at);
                step(callback, c + 1, channels.length);
                continue;
            }
            channels[c] = new float[Math.max(source.length, at + added[c].length)];
            System.arraycopy(source, 0, channels[c], 0, source.length);
            for (int i = 0; i < added[c].length; i++) {
                float old = channels[c][at + i];
                float value = added[c][i];
                if (mode == 1) {
                    value = (old + value) / 2.0f;
                } else if (mode == 2) {
                    value = Math.max(-1.0f, Math.min(1.0f, old + value));
                }
                channels[c][at + i] = value;
            }
            step(callback, c + 1, channels.length);
        }
        return new SampleData(channels, data.sampleRate, data.bitDepth);
    }

    /** A copy of data on which each channel's range is passed through change. */
    public interface RangeEdit {
        void apply(float[] samples, int from, int to, int channel);
    }

    public static SampleData edit(SampleData data, int start, int end, EditCallback callback, RangeEdit change) {
        int from = clamp(data, Math.min(start, end));
        int to = clamp(data, Math.max(start, end));
        begin(callback);
        SampleData result = SampleData.copyOf(data);
        for (int c = 0; c < result.channelCount(); c++) {
            change.apply(result.channels[c], from, to, c);
            step(callback, c + 1, result.channelCount());
        }
        return result;
    }

    /**
     * Fades the range in (LoadParams.FADE_IN) or out (LoadParams.FADE_OUT); the gain follows a
     * curve with the exponent LoadParams.primarySlotCount or secondarySlotCount (1 is a straight
     * line).
     */
    public static SampleData fade(SampleData data, int start, int end, final int direction, EditCallback callback) {
        final double exponent = Math.max(1, direction == LoadParams.FADE_IN ? LoadParams.primarySlotCount : LoadParams.secondarySlotCount);
        return edit(data, start, end, callback, new RangeEdit() {
            public void apply(float[] samples, int from, int to, int channel) {
                int length = to - from;
                for (int i = from; i <= to; i++) {
                    double t = length == 0 ? 1.0 : (double) (i - from) / length;
                    if (direction != LoadParams.FADE_IN) {
                        t = 1.0 - t;
                    }
                    samples[i] *= (float) Math.pow(t, exponent);
                }
            }
        });
    }

    public static SampleData reverse(SampleData data, int start, int end, EditCallback callback) {
        return edit(data, start, end, callback, new RangeEdit() {
            public void apply(float[] samples, int from, int to, int channel) {
                for (int i = from, j = to; i < j; i++, j--) {
                    float swap = samples[i];
                    samples[i] = samples[j];
                    samples[j] = swap;
                }
            }
        });
    }

    public static SampleData silence(SampleData data, int start, int end, EditCallback callback) {
        return amplify(data, start, end, 0.0f, callback);
    }

    /** Scales the range by gain, held within -1 to 1. */
    public static SampleData amplify(SampleData data, int start, int end, final float gain, EditCallback callback) {
        return edit(data, start, end, callback, new RangeEdit() {
            public void apply(float[] samples, int from, int to, int channel) {
                for (int i = from; i <= to; i++) {
                    samples[i] = Math.max(-1.0f, Math.min(1.0f, samples[i] * gain));
                }
            }
        });
    }

    public static SampleData invert(SampleData data, int start, int end, EditCallback callback) {
        return edit(data, start, end, callback, new RangeEdit() {
            public void apply(float[] samples, int from, int to, int channel) {
                for (int i = from; i <= to; i++) {
                    samples[i] = -samples[i];
                }
            }
        });
    }

    /** Takes the mean of the range out of it, in each channel. */
    public static SampleData removeDcOffset(SampleData data, int start, int end, EditCallback callback) {
        return edit(data, start, end, callback, new RangeEdit() {
            public void apply(float[] samples, int from, int to, int channel) {
                double sum = 0.0;
                for (int i = from; i <= to; i++) {
                    sum += samples[i];
                }
                float mean = (float) (sum / (to + 1 - from));
                for (int i = from; i <= to; i++) {
                    samples[i] -= mean;
                }
            }
        });
    }

    /** A gentle low-pass: each frame becomes the mean of itself and its two neighbours. */
    public static SampleData smooth(SampleData data, int start, int end, EditCallback callback) {
        return edit(data, start, end, callback, new RangeEdit() {
            public void apply(float[] samples, int from, int to, int channel) {
                float previous = samples[Math.max(0, from - 1)];
                for (int i = from; i <= to; i++) {
                    float current = samples[i];
                    float next = samples[Math.min(samples.length - 1, i + 1)];
                    samples[i] = (previous + current + next) / 3.0f;
                    previous = current;
                }
            }
        });
    }

    /** Exchanges the first two channels in the range; a mono sample stays as it is. */
    public static SampleData swapChannels(SampleData data, int start, int end, EditCallback callback) {
        final SampleData source = data;
        return edit(data, start, end, callback, new RangeEdit() {
            public void apply(float[] samples, int from, int to, int channel) {
                if (source.channelCount() < 2 || channel > 1) {
                    return;
                }
                System.arraycopy(source.channels[1 - channel], from, samples, from, to + 1 - from);
            }
        });
    }

    /** Every channel of the range gets the mean of all channels. */
    public static SampleData mixToMono(SampleData data, int start, int end, EditCallback callback) {
        final SampleData source = data;
        return edit(data, start, end, callback, new RangeEdit() {
            public void apply(float[] samples, int from, int to, int channel) {
                for (int i = from; i <= to; i++) {
                    float sum = 0.0f;
                    for (float[] other : source.channels) {
                        sum += other[i];
                    }
                    samples[i] = sum / source.channelCount();
                }
            }
        });
    }

    /** Adds triangular noise of one 16-bit step, which turns rounding distortion into noise. */
    public static SampleData dither(SampleData data, int start, int end, EditCallback callback) {
        final Random random = new Random();
        return edit(data, start, end, callback, new RangeEdit() {
            public void apply(float[] samples, int from, int to, int channel) {
                for (int i = from; i <= to; i++) {
                    float noise = (random.nextFloat() - random.nextFloat()) / 32768.0f;
                    samples[i] = Math.max(-1.0f, Math.min(1.0f, samples[i] + noise));
                }
            }
        });
    }

    /**
     * Rebuilds runs of clipped frames (at full scale) with a curve through the frames on both
     * sides, carrying on their slopes, so the flat tops become round peaks again.
     */
    public static SampleData declip(SampleData data, int start, int end, EditCallback callback) {
        return edit(data, start, end, callback, new RangeEdit() {
            public void apply(float[] samples, int from, int to, int channel) {
                int i = Math.max(from, 1);
                while (i <= to && i < samples.length - 1) {
                    if (Math.abs(samples[i]) < CLIP_LEVEL) {
                        i++;
                        continue;
                    }
                    int last = i;
                    while (last + 1 < samples.length - 1 && Math.abs(samples[last + 1]) >= CLIP_LEVEL) {
                        last++;
                    }
                    bridge(samples, i - 1, last + 1, false);
                    i = last + 1;
                }
            }
        });
    }

    /**
     * Replaces short spikes (at most CLICK_SPAN frames standing CLICK_LEVEL away from both sides)
     * with a straight line between the frames around them.
     */
    public static SampleData declick(SampleData data, int start, int end, EditCallback callback) {
        return edit(data, start, end, callback, new RangeEdit() {
            public void apply(float[] samples, int from, int to, int channel) {
                for (int i = Math.max(from, 1); i <= to && i < samples.length - 1; i++) {
                    for (int span = 1; span <= CLICK_SPAN && i + span < samples.length; span++) {
                        float before = samples[i - 1];
                        float after = samples[i + span];
                        float peak = 0.0f;
                        for (int k = i; k < i + span; k++) {
                            float line = before + (after - before) * (k - i + 1) / (span + 1);
                            peak = Math.max(peak, Math.abs(samples[k] - line));
                        }
                        if (peak > CLICK_LEVEL && Math.abs(after - before) < CLICK_LEVEL) {
                            bridge(samples, i - 1, i + span, true);
                            i += span - 1;
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Fills the frames between first and last (both kept): straight, or as a cubic curve that
     * leaves first and arrives at last with the slopes of their outer neighbours.
     */
    public static void bridge(float[] samples, int first, int last, boolean straight) {
        float p0 = samples[first];
        float p1 = samples[last];
        int n = last - first;
        float m0 = first > 0 ? (p0 - samples[first - 1]) * n : 0.0f;
        float m1 = last + 1 < samples.length ? (samples[last + 1] - p1) * n : 0.0f;
        for (int k = 1; k < n; k++) {
            float t = (float) k / n;
            float value;
            if (straight) {
                value = p0 + (p1 - p0) * t;
            } else {
                float t2 = t * t;
                float t3 = t2 * t;
                value = (2 * t3 - 3 * t2 + 1) * p0 + (t3 - 2 * t2 + t) * m0 + (-2 * t3 + 3 * t2) * p1 + (t3 - t2) * m1;
            }
            samples[first + k] = value;
        }
    }

    /** Scales the range so that its loudest frame, over all channels, reaches level. */
    public static SampleData normalize(SampleData data, int start, int end, float level, EditCallback callback) {
        int from = clamp(data, Math.min(start, end));
        int to = clamp(data, Math.max(start, end));
        float peak = 0.0f;
        for (float[] samples : data.channels) {
            for (int i = from; i <= to; i++) {
                peak = Math.max(peak, Math.abs(samples[i]));
            }
        }
        return amplify(data, start, end, peak > 0.0f ? level / peak : 1.0f, callback);
    }

    /** The length of length frames stretched by ratio. */
    public static int stretchedLength(int length, double ratio) {
        return (int) Math.round(length * ratio);
    }

    /**
     * Changes the range's length by ratio and its pitch by pitch (2 one octave up): the range is
     * resampled for the pitch, which also changes its length by 1 / pitch, and then stretched in
     * time by overlapping windows, which keeps the pitch, to the length asked for.
     */
    public static SampleData stretch(SampleData data, int start, int end, double ratio, double pitch, EditCallback callback) {
        int from = clamp(data, Math.min(start, end));
        int to = clamp(data, Math.max(start, end));
        int length = to + 1 - from;
        int target = Math.max(1, stretchedLength(length, ratio));
        begin(callback);
        float[][] channels = new float[data.channelCount()][];
        for (int c = 0; c < channels.length; c++) {
            float[] part = new float[length];
            System.arraycopy(data.channels[c], from, part, 0, length);
            int resampled = Math.max(1, (int) Math.round(length / pitch));
            float[] stretched = timeStretch(resample(part, resampled), target);
            float[] source = data.channels[c];
            channels[c] = new float[source.length - length + target];
            System.arraycopy(source, 0, channels[c], 0, from);
            System.arraycopy(stretched, 0, channels[c], from, target);
            System.arraycopy(source, to + 1, channels[c], from + target, source.length - to - 1);
            step(callback, c + 1, channels.length);
        }
        return new SampleData(channels, data.sampleRate, data.bitDepth);
    }

    /** Window of the overlap-add time stretch, in frames. */
    public static final int WINDOW = 1024;

    /**
     * source brought to frames frames without changing its pitch: windows of WINDOW frames, taken
     * at a pace of source per output and laid half overlapping with a Hann shape.
     */
    public static float[] timeStretch(float[] source, int frames) {
        if (source.length == frames) {
            return source;
        }
        if (source.length < WINDOW * 2 || frames < WINDOW * 2) {
            return resample(source, frames);
        }
        float[] result = new float[frames];
        float[] weight = new float[frames];
        int hop = WINDOW / 2;
        double pace = (double) (source.length - WINDOW) / Math.max(1, frames - WINDOW);
        for (int out = 0; out < frames; out += hop) {
            int in = (int) Math.round(out * pace);
            for (int k = 0; k < WINDOW && out + k < frames; k++) {
                float w = (float) (0.5 - 0.5 * Math.cos(2.0 * Math.PI * k / WINDOW));
                int index = Math.min(source.length - 1, in + k);
                result[out + k] += source[index] * w;
                weight[out + k] += w;
            }
        }
        for (int i = 0; i < frames; i++) {
            if (weight[i] > 1.0e-3f) {
                result[i] /= weight[i];
            }
        }
        return result;
    }
}
