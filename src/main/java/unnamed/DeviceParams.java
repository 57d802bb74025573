package unnamed;

import com.jalvilix.audio.composer.SequencerEvent;

/**
 * The lanes of an instrument pattern: hits with their velocities, 33 step values (0 the level, 14
 * the note) and two voice lanes.
 */
public class DeviceParams extends ModeSetting {
    public static final int PARAMS = 33;
    public boolean linked;

    // Samples (FileBrowserDialog, SoundSetController): the sample file the instrument plays.
    public SetInfo info;
    // sample loading (SoundSetController): the audio of info; while a sample is previewed the one
    // before it; whether the instrument plays; whether a new sample is not shown yet
    public SampleData sample;
    public SetInfo previousInfo;
    public SampleData previousSample;
    public boolean previewing;
    public boolean enabled = true;
    public boolean dirty;
    public final EfxSlot[] efxSlots = {new EfxSlot(), new EfxSlot()};

    /** Loads info as the instrument's sample, keeping the one before until commit or restore. */
    public void loadSample(SetInfo info, EditCallback callback) {
        SampleData data = SampleLoader.load(info, callback);
        synchronized (this) {
            if (!previewing) {
                previousInfo = this.info;
                previousSample = sample;
                previewing = true;
            }
            info.audio = data;
            this.info = info;
            sample = data;
        }
    }

    public synchronized void commit() {
        previewing = false;
        previousInfo = null;
        previousSample = null;
        dirty = true;
    }

    public synchronized void restore() {
        if (previewing) {
            info = previousInfo;
            sample = previousSample;
        }
        previewing = false;
        previousInfo = null;
        previousSample = null;
    }

    /** No sample. */
    public synchronized void reset() {
        restore();
        info = null;
        sample = null;
    }

    public DeviceParams(int bars, int width, ValueLatch latch, ValueLatch[] voiceLatches, ParameterHolder parameters) {
        super(PARAMS, bars, width, latch, voiceLatches, parameters);
    }

    /**
     * A hit of the instrument at velocity, or null without an instrument or when play is off.
     */
    public SequencerEvent createNoteEvent(boolean play, int channel, byte velocity) {
        SequencerEvent event = event(0, play);
        if (event != null) {
            event.enabled = true;
            event.channel = channel;
            event.controller = -1;
            event.value = -1;
            event.velocity = velocity;
        }
        return event;
    }

    public void setLinked(boolean linked) {
        this.linked = linked;
    }

    public void suspendVoices() {
        if (parameters != null) {
            parameters.suspended = true;
        }
    }

    /**
     * Scales the level by the range: range 0 leaves full velocity, 127 follows the level. A level
     * of -128 counts as full.
     */
    public int scaleVelocity(byte range, byte level) {
        int value = level < 0 ? 127 : level;
        return 127 - range * (127 - value) / 127;
    }
}
