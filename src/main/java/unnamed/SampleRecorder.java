package unnamed;

import android.content.Context;

/**
 * The input a sample is recorded from: the audio host's live input, at its rate and channel count.
 */
public class SampleRecorder {
    public final int sampleRate;
    public final int channelCount;

    public SampleRecorder(int sampleRate, int channelCount) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    public static SampleRecorder create(Context context) {
        SourceHost host = AudioDefaults.host;
        return new SampleRecorder(host.getSampleRate(), host.getChannelCount());
    }
}
