package unnamed;

import com.jalvilix.audio.composer.SequencerEvent;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Stand-in for the native audio host (device and renderer). Its thread pulls one event block from
 * each listener per buffer period while it is not paused, hands the events to the adapter and
 * renders every note that starts as a short plain tone (no synthesis, samples or effects); live
 * input is silence. renderBlock and renderParameters render the same way on the caller's thread
 * into a recording. MIDI messages the engine sends are kept in midi, in order.
 */
public class SourceHost {
    public static final long TONE_NANOS = 100000000L;
    public static final int[] REALTIME = {0xF8, 0xFA, 0xFB, 0xFC};
    public final int sampleRate;
    public final int bufferLength;
    public final int channels;
    /** output latency in ms */
    public int outputLatency = 20;
    /** time from a rendered frame to the speaker, in ns */
    public long outputOffset = 20000000L;
    /** ns of audio rendered since the host started */
    public volatile long clockTime;
    public long startTime;
    public final PresetFile preset = new PresetFile();
    public final PresetFile livePreset = new PresetFile();
    // sample browsers (SoundSetController): plays the sample being browsed
    public final SamplePreviewer sampleCache = new SamplePreviewer();
    public GprdHostAdapter adapter;
    public ParameterHolder engine;
    public final ArrayList<ParamProvider> listeners = new ArrayList<>();
    /** sent MIDI: {port, type, data1, data2}, realtime messages as {-1, status byte, 0, 0} */
    public final ArrayList<int[]> midi = new ArrayList<>();
    /** sounding tones: {phase step, amplitude, frames left, phase} */
    public final ArrayList<double[]> tones = new ArrayList<>();
    public volatile boolean paused;
    /** one buffer of silence, and the values an output holds before anything is summed into it */
    public final float[] silenceBuffer;
    public final float[] initialValues;
    public Thread thread;

    public SourceHost() {
        this(44100, 512, 2);
    }

    public SourceHost(int sampleRate, int bufferLength, int channels) {
        this.sampleRate = sampleRate;
        this.bufferLength = bufferLength;
        this.channels = channels;
        silenceBuffer = new float[bufferLength];
        initialValues = silenceBuffer;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    // ExportController's export settings: the device's sample depth, the default for exports
    public int getBitDepth() {
        return 16;
    }

    public int getBufferLength() {
        return bufferLength;
    }

    public int getChannelCount() {
        return channels;
    }

    public int getFrameCount() {
        return bufferLength;
    }

    public void setAdapter(GprdHostAdapter adapter) {
        this.adapter = adapter;
    }

    public void setEngine(ParameterHolder engine) {
        this.engine = engine;
        // one audio device: a new host takes it over, and the one before stops pulling
        if (AudioDefaults.host != null && AudioDefaults.host != this) {
            AudioDefaults.host.pause();
        }
        AudioDefaults.host = this;
    }

    public synchronized void addListener(ParamProvider listener) {
        listeners.add(listener);
        if (!paused) {
            start();
        }
    }

    public void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        startTime = clockTime;
        start();
    }

    public synchronized void start() {
        if (thread != null || listeners.isEmpty()) {
            return;
        }
        thread = new Thread("SourceHost") {
            @Override
            public void run() {
                long period = bufferLength * 1000000000L / sampleRate;
                while (true) {
                    long nanos = period;
                    if (!paused) {
                        synchronized (SourceHost.this) {
                            long began = System.nanoTime();
                            float[][] frames = pull();
                            nanos = frames[0].length * 1000000000L / sampleRate;
                            // Shell (the transport's load bar): the share of the period spent rendering
                            ProgressModel.value = (int) Math.min(100L, (System.nanoTime() - began) * 100L / Math.max(1L, nanos));
                            try {
                                livePreset.capture(new float[channels][frames[0].length], frames[0].length, sampleRate);
                            } catch (IOException e) {
                                AppLog.error("Live input failed: ", e);
                            }
                        }
                    }
                    BackgroundTasks.sleep(Math.max(1L, nanos / 1000000L));
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Pulls one block from every listener, dispatches and clears its events, and renders the tones
     * for the first listener's sample count.
     */
    public synchronized float[][] pull() {
        int frames = bufferLength;
        for (int i = 0; i < listeners.size(); i++) {
            ParamSet block = listeners.get(i).getParams();
            if (adapter != null) {
                adapter.dispatch(block);
            }
            SequencerEvent[] events = (SequencerEvent[]) block.events.items;
            for (int e = 0; e < block.events.size; e++) {
                SequencerEvent event = events[e];
                if (event.type == 0 && event.enabled) {
                    ParameterHolder holder = AudioDefaults.exporter.find(event.target);
                    if (holder != null && AudioDefaults.exporter.isHeard(holder)) {
                        int note = event.value >= 0 ? event.value : holder.values.length > 14 ? holder.values[14] : 60;
                        startTone(note, event.velocity);
                    }
                }
                events[e] = null;
            }
            block.events.size = 0;
            if (i == 0) {
                frames = block.sampleCount;
                clockTime += block.durationNanos;
            }
        }
        return renderTones(frames);
    }

    public void startTone(int note, int velocity) {
        double frequency = 440.0 * Math.pow(2.0, (note - 69) / 12.0);
        double amplitude = 0.25 * Math.max(0, Math.min(velocity, 127)) / 127.0;
        tones.add(new double[]{2.0 * Math.PI * frequency / sampleRate, amplitude,
                TONE_NANOS * sampleRate / 1000000000L, 0.0});
    }

    /**
     * Sine tones fading out linearly over their length, the same on every channel.
     */
    public float[][] renderTones(int frames) {
        float[][] out = new float[channels][frames];
        long length = TONE_NANOS * sampleRate / 1000000000L;
        for (int t = tones.size() - 1; t >= 0; t--) {
            double[] tone = tones.get(t);
            for (int f = 0; f < frames && tone[2] > 0; f++, tone[2]--) {
                float sample = (float) (Math.sin(tone[3]) * tone[1] * tone[2] / length);
                tone[3] += tone[0];
                for (int c = 0; c < channels; c++) {
                    out[c][f] += sample;
                }
            }
            if (tone[2] <= 0) {
                tones.remove(t);
            }
        }
        return out;
    }

    /**
     * Renders one block of the engine into the recording preset is making.
     */
    public synchronized void renderBlock(DataOutputStream out) throws IOException {
        float[][] frames = pull();
        preset.write(out, frames, frames[0].length, sampleRate);
    }

    /**
     * Renders the note holder sounds, alone, until it has faded, into the recording.
     */
    public synchronized void renderParameters(ParameterHolder holder, DataOutputStream out) throws IOException {
        if (holder.note >= 0) {
            startTone(holder.note, holder.velocity);
        }
        while (!tones.isEmpty()) {
            float[][] frames = renderTones(bufferLength);
            preset.write(out, frames, bufferLength, sampleRate);
        }
    }

    public synchronized void sendMidi(int port, int type, int data1, int data2) {
        midi.add(new int[]{port, type, data1, data2});
    }

    /**
     * Codes 100 to 103 are the MIDI clock, start, continue and stop messages.
     */
    public synchronized void sendRealtime(int code) {
        midi.add(new int[]{-1, REALTIME[code - 100], 0, 0});
    }
}
