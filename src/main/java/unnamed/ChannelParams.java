package unnamed;

import com.jalvilix.audio.composer.SequencerEvent;

/**
 * The lanes of a kit pattern: notes with lengths in steps, 62 step values, extra settings and two
 * voice lanes.
 */
public class ChannelParams extends PatchState {
    public static final int PARAMS = 62;
    public final byte[] extras = new byte[4];
    // InstrumentSetupBase: the lock switch, and the parameter editor's offsets to the base values
    // (an absent entry is 0); SynthPanelController.pushToSynth hands them to the kit.
    public boolean locked;
    public final ParamValues values = new ParamValues();

    // sample loading (SoundSetController): whether the track plays, its oscillators' samples per
    // pattern, its pads' samples per step column
    public boolean active = true;
    public final SampleBank[] oscillators = {new SampleBank(Sequencer.patternCount()), new SampleBank(Sequencer.patternCount())};
    public final SampleSlot[] slots = new SampleSlot[Limits.drumPadCount];

    public ChannelParams(int bars, int width, ValueLatch latch, ValueLatch[] voiceLatches, ParameterHolder parameters) {
        super(PARAMS, bars, width, latch, voiceLatches, parameters);
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new SampleSlot(16);
        }
    }

    public SequencerEvent createProgramEvent(byte program, boolean play) {
        return createBankEvent((byte) -1, program, play);
    }

    /**
     * A program change of the kit, with a bank unless bank is -1; null without a kit or when play
     * is off.
     */
    public SequencerEvent createBankEvent(byte bank, byte program, boolean play) {
        SequencerEvent event = event(5, play);
        if (event != null) {
            event.controller = bank;
            event.value = program;
        }
        return event;
    }

    public void suspendChannels() {
        if (parameters != null) {
            parameters.suspended = true;
        }
    }

    /**
     * Note lengths are counted in steps, so a rate change rescales them: 4 steps at rate 4 are 8 at
     * rate 8. A length never drops below 1.
     */
    public void convertRate(int previous, int rate) {
        if (previous <= 0 || previous == rate) {
            return;
        }
        for (Step[] bar : cells) {
            for (Step cell : bar) {
                for (int n = 0; n < cell.noteCount; n++) {
                    cell.lengths[n] = (short) Math.max(1, cell.lengths[n] * rate / previous);
                }
            }
        }
    }

    // sample loading (SoundSetController)
    /** A fresh modifier for the oscillator's active pattern, holding that pattern's sample. */
    public Modifier newSampleFor(int osc) {
        SampleBank bank = oscillators[osc];
        Modifier modifier = new Modifier();
        modifier.bank = bank;
        modifier.index = bank.activeIndex;
        modifier.sample = bank.samples[bank.activeIndex].sample;
        return modifier;
    }

    /** The modifier of the step the pad plays now. */
    public Modifier getModifier(int slot) {
        return slots[slot].modifiers[slots[slot].column];
    }

    public void clearSlot(int slot, int column) {
        slots[slot].modifiers[column].clear();
    }

    // SoundSetController's synth presets: the file the sound came from (name) and the one it
    // is saved under, the pending-change flag, and the copy of a loaded preset's sound

    /** where the sound is saved next; null until it was loaded from or saved to a file */
    public String defaultFileName;
    /** the sound changed since the presets screen last looked */
    public boolean dirty;

    public void setModified(boolean modified) {
        dirty = modified;
    }

    /** A factory preset (folder type 11) is saved only after the user agrees. */
    public boolean isProtected() {
        return defaultFileName != null && PresetStrings.matchesFolder(defaultFileName, 11);
    }

    /** Takes over the sound of a loaded preset: its values, the extras and the name. */
    public void copyFrom(ChannelParams preset) {
        System.arraycopy(preset.defaults, 0, defaults, 0, Math.min(defaults.length, preset.defaults.length));
        System.arraycopy(preset.extras, 0, extras, 0, extras.length);
        name = preset.name;
        dirty = true;
    }

    /** Voice index takes the values of the same voice of preset. */
    public void applyVoice(int index, ChannelParams preset) {
        ParamRef voice = voices[index];
        ParamRef from = preset.voices[index];
        System.arraycopy(from.defaults, 0, voice.defaults, 0, Math.min(voice.defaults.length, from.defaults.length));
    }

    /** the sound before a preset browser previewed others in it, until the browse ends */
    public byte[] previewDefaults;
    public String previewName;

    public void beginPreview() {
        previewDefaults = defaults.clone();
        previewName = name;
    }

    public void endPreview() {
        previewDefaults = null;
        previewName = null;
    }

    /** A cancelled browse: the sound from before the previews comes back. */
    public void restorePreview() {
        if (previewDefaults != null) {
            System.arraycopy(previewDefaults, 0, defaults, 0, defaults.length);
            name = previewName;
            dispatch();
        }
        endPreview();
    }

    /** The values are handed to the synth that plays them. */
    public void dispatch() {
        if (parameters != null) {
            System.arraycopy(defaults, 0, parameters.values, 0, Math.min(defaults.length, parameters.values.length));
        }
    }
}
