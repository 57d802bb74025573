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
