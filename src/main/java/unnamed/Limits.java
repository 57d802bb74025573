package unnamed;

/**
 * The engine's counts and switches: track and pattern counts, MIDI output (masks whose bit 0x10
 * enables a kind of message, ports), latencies, the rate arithmetic of step timing, and the clock
 * thread that ticks once per MIDI clock (24 per beat) at the tempo last applied.
 */
public class Limits {
    public static int instrumentCount = 8;
    public static int audioCount = 4;
    public static int patternSlots = 64;
    public static int drumPadCount = 16;
    public static boolean monoKit;
    public static boolean featureEnabled;
    public static int playFlags;
    public static int optionFlags;
    public static int modeFlags;

    public static boolean midiOut;
    public static boolean scheduledOutput;
    public static int ccFlags;
    public static int noteFlags;
    public static int programFlags;
    public static int transportFlags;
    public static MidiPort masterPort = new MidiPort(0);
    public static MidiPort drumFocusPort = new MidiPort(1);
    public static MidiPort synthFocusPort = new MidiPort(2);
    public static MidiPort[] drumPorts = ports(instrumentCount, 3);
    public static MidiPort[] synthPorts = ports(audioCount, 3 + instrumentCount);
    public static MidiPort controller = new MidiPort(3 + instrumentCount + audioCount);

    public static boolean propagateEdits;
    public static int propagateMode;
    public static int latencyMs;
    public static long latencyNanos;
    public static long startOffset;
    public static long clockOffset;
    public static volatile float tempo = 120.0F;
    public static final Settings current = new Settings();

    /**
     * Output settings: the channel count the mixer renders.
     */
    public static class Settings {
        public int channels = 2;
    }

    public static MidiPort[] ports(int count, int first) {
        MidiPort[] ports = new MidiPort[count];
        for (int i = 0; i < count; i++) {
            ports[i] = new MidiPort(first + i);
        }
        return ports;
    }

    public static Settings settings() {
        return current;
    }

    public static void applyTempo(float tempo) {
        Limits.tempo = tempo;
    }

    /**
     * The lookahead of step timing: two sample periods, 45,351 ns at 44,100 Hz, so a boundary is
     * never nearer than a whole sample.
     */
    public static int blockSizeFor(int sampleRate) {
        return (int) (2000000000L / sampleRate);
    }

    /**
     * How many steps the swing periods of a rate repeat after: one beat, or half a beat for 14 and
     * 16, so they fit the 12 entries of the period arrays.
     */
    public static int periodCount(int rate) {
        return rate > 12 ? rate / 2 : rate;
    }

    /**
     * The odd factor of a rate, which sets its feel: 1 for straight rates (1, 2, 4, 8, 16), 3 for
     * triplets (3, 6, 12), 5, 7, 9 or 11 otherwise.
     */
    public static float beatFactor(int rate) {
        return rate / subdivisions(rate);
    }

    /**
     * The power-of-two factor of a rate: 4 for 4 and 12, 2 for 6, 1 for 3.
     */
    public static int subdivisions(int rate) {
        return Integer.lowestOneBit(rate);
    }

    /**
     * The default width of a rate: as many whole beats as fit 16 steps, at most 4: 16 at rate 4, 12
     * at rate 3, 15 at rate 5, 9 at rate 9.
     */
    public static int defaultWidth(int rate) {
        return rate * Math.min(4, 16 / rate);
    }

    /**
     * The width that keeps a bar's length in beats at the new rate, within 1..16: 16 at rate 4 give
     * 12 at rate 3.
     */
    public static int scaledWidth(int rate, int newRate, int width) {
        return Math.max(1, Math.min(16, Math.round(exactWidth(rate, newRate, width))));
    }

    public static float exactWidth(int rate, int newRate, int width) {
        return (float) width * newRate / rate;
    }

    /**
     * The bar count times factor, within 1..8.
     */
    public static int scaledSteps(int rate, int newRate, int steps, float factor) {
        return Math.max(1, Math.min(8, Math.round(exactSteps(rate, newRate, steps) * factor)));
    }

    /**
     * The bar count with the feel change applied: moving between feels changes the beats a bar of
     * the default width holds, so the count follows the ratio of the default bar lengths.
     */
    public static float exactSteps(int rate, int newRate, int steps) {
        float from = (float) defaultWidth(rate) / rate;
        float to = (float) defaultWidth(newRate) / newRate;
        return steps * from / to;
    }

    public static String instrumentSuffix(int index) {
        return "_I" + (index + 1);
    }

    public static String audioSuffix(int index) {
        return "_A" + (index + 1);
    }

    /**
     * The suffix of a mix of the listed tracks: "_I1I3A2" for instruments 0 and 2 and audio track 1.
     */
    public static String mixSuffix(int[] instrumentIndexes, int[] audioIndexes) {
        StringBuilder suffix = new StringBuilder("_");
        for (int index : instrumentIndexes) {
            suffix.append('I').append(index + 1);
        }
        for (int index : audioIndexes) {
            suffix.append('A').append(index + 1);
        }
        return suffix.toString();
    }

    /**
     * A thread that calls tick 24 times per beat at Limits.tempo from its start time until running
     * is cleared. It sleeps between ticks and catches up on late ones.
     */
    public abstract static class Ticker extends Thread {
        public volatile boolean running = true;
        public long next;

        public Ticker(long startNanos) {
            super("Ticker");
            setDaemon(true);
            next = startNanos;
        }

        public abstract void tick();

        @Override
        public void run() {
            while (running) {
                next += (long) (2.5E9 / tempo);
                long wait = next - System.nanoTime();
                if (wait > 0L) {
                    try {
                        Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (running) {
                    tick();
                }
            }
        }
    }

    // sample editor and mic recording (SoundSetController)
    /** The app runs limited: no valid licence. */
    public static boolean isEnabled() {
        return !LicenseState.isValid();
    }

    /** Licence gate of the capture watcher. */
    public static boolean isUnlocked() {
        return LicenseState.isValid();
    }

    /** Whether closing the sample editor keeps the file it started from in its folder. */
    public static boolean keepsFolder() {
        return LicenseState.isValid();
    }

    /** A new capture waits while one is running. */
    public static boolean isCaptureBlocked() {
        return AudioDefaults.host.livePreset.isActive();
    }

    /**
     * A recording target taking frameBytes bytes per stereo frame (4: 16 bits, 6: 24 bits) at the
     * host's rate, written as recorded.
     */
    public static PresetFile.SampleData createTarget(int frameBytes) {
        PresetFile.SampleData target = new PresetFile.SampleData();
        target.channelCount = 2;
        target.bitDepth = frameBytes * 8 / target.channelCount;
        target.sampleRate = AudioDefaults.host.getSampleRate();
        target.format = 0;
        return target;
    }

    // Parameter dialogs (ParamDialogs, ParamSelectDialogs, SampleParamDialogs, ParameterDialogHelper
    // and its listeners, SlotSettingsPage): values they write stay within minValue and maxValue.
    public static final int minValue = 0;
    public static final int maxValue = 127;
    /** the middle value a removed parameter is set to */
    public static final int LIMIT_U = 64;
    /** "allwBpmAutomation": the tempo may be set per step */
    public static boolean bpmAutomationAllowed;

    /** The parameters copied last. */
    public static ParamSource currentSource() {
        return ParamSource.clipboard;
    }

    /** The default values: base value 64, no step values. */
    public static ParamSource defaultSource() {
        return new ParamSource();
    }

    // Screens (BaseScreen, TransportScreen, ArrangerScreen): the licence gates they test, the
    // tempo range, and the table of note values the arranger zooms and quantizes by, whose entries
    // are also the transport's bar lengths (beats / division of a whole note).
    public static final int MIN_TEMPO = 20;
    /** Pattern positions a clip may be moved to; the limited app keeps to the first bank. */
    public static int maxSteps = LicenseState.isValid() ? patternSlots : 16;

    /** The limits of the app without a licence are in force. */
    public static boolean isRestricted() {
        return !LicenseState.isValid();
    }

    /** A limit of the app without a licence stops the job. */
    public static boolean isLimitReached() {
        return isRestricted();
    }

    /** Whether the count-in may be recorded over (a licensed job). */
    public static boolean isClearAllowed() {
        return LicenseState.isValid();
    }

    public static int getCurrentTempo() {
        return Math.round(AppContext.engine.getClampedTempo());
    }

    public static class Entry {
        public final int division;
        public final int beats;

        public Entry(int division, int beats) {
            this.division = division;
            this.beats = beats;
        }

        /** The length in beats (quarter notes): 4 * beats / division */
        public double value() {
            return 4.0 * beats / division;
        }
    }

    public static final Entry[] ENTRIES = entryTable();

    /** Whole, half, third and quarter notes, then ever finer steps down to 1/128. */
    public static Entry[] entryTable() {
        int[] divisions = {1, 2, 3, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48, 52, 56, 60, 64, 72, 80, 88, 96,
                104, 112, 120, 128};
        Entry[] table = new Entry[divisions.length];
        for (int i = 0; i < divisions.length; i++) {
            table[i] = new Entry(divisions[i], 1);
        }
        return table;
    }

    public static Entry[] entries() {
        return ENTRIES;
    }

    /** The entry of division and beats, or the one nearest in length */
    public static int indexOf(int division, int beats) {
        return indexOfValue(4.0 * beats / division);
    }

    public static int indexOfValue(double value) {
        int best = 0;
        for (int i = 1; i < ENTRIES.length; i++) {
            if (Math.abs(ENTRIES[i].value() - value) < Math.abs(ENTRIES[best].value() - value)) {
                best = i;
            }
        }
        return best;
    }

    // SoundSetController and ExportController: MIDI settings files, export defaults and the
    // recording state the export screens watch

    /** the most voices an imported MIDI file may stack on one track */
    public static int maxSamples = drumPadCount;

    /** The current MIDI settings as the text a MIDI settings file holds, one key=value a line. */
    public static String midiSettingsText() {
        return "midiOut=" + midiOut + "\nscheduledOutput=" + scheduledOutput + "\nccFlags=" + ccFlags
                + "\nnoteFlags=" + noteFlags + "\nprogramFlags=" + programFlags + "\ntransportFlags=" + transportFlags
                + "\nlatencyMs=" + latencyMs + "\n";
    }

    /**
     * Takes the MIDI settings of a settings file's text. The transport (sync) flags are taken only
     * with sync, the note flags only with MIDI input, the program flags only with multi-channel MIDI.
     */
    public static void loadMidiSettings(String text, boolean midiInput, boolean multiChannel, boolean sync) {
        java.util.Properties values = new java.util.Properties();
        try {
            values.load(new java.io.StringReader(text));
        } catch (java.io.IOException e) {
            throw new RuntimeException("ERROR: Unable to read MIDI settings!", e);
        }
        midiOut = Boolean.parseBoolean(values.getProperty("midiOut", String.valueOf(midiOut)));
        scheduledOutput = Boolean.parseBoolean(values.getProperty("scheduledOutput", String.valueOf(scheduledOutput)));
        ccFlags = Integer.parseInt(values.getProperty("ccFlags", String.valueOf(ccFlags)).trim());
        if (midiInput) {
            noteFlags = Integer.parseInt(values.getProperty("noteFlags", String.valueOf(noteFlags)).trim());
        }
        if (multiChannel) {
            programFlags = Integer.parseInt(values.getProperty("programFlags", String.valueOf(programFlags)).trim());
        }
        if (sync) {
            transportFlags = Integer.parseInt(values.getProperty("transportFlags", String.valueOf(transportFlags)).trim());
        }
        latencyMs = Integer.parseInt(values.getProperty("latencyMs", String.valueOf(latencyMs)).trim());
        latencyNanos = latencyMs * 1000000L;
    }

    /** Keeps the MIDI settings in the app's preferences for the next start. */
    public static void applyMidiSettings(PreferenceStore.PreferencesAccess preferences) {
        PreferenceStore.PreferencesAccess.Editor editor = preferences.edit();
        editor.putBoolean("midiOut", midiOut);
        editor.putBoolean("midiScheduledOutput", scheduledOutput);
        editor.putInt("midiCcFlags", ccFlags);
        editor.putInt("midiNoteFlags", noteFlags);
        editor.putInt("midiProgramFlags", programFlags);
        editor.putInt("midiTransportFlags", transportFlags);
        editor.putInt("midiLatencyMs", latencyMs);
        editor.apply();
    }

    /** The processing an export of type starts with: resamples (2, 3) are normalized. */
    public static int defaultOption(int type) {
        return type == 2 || type == 3 ? 1 : 0;
    }

    public static boolean isRecording() {
        return AppContext.engine != null && AppContext.engine.isRecording();
    }

    public static boolean isPlaybackActive() {
        return AppContext.engine != null && AppContext.engine.isRunning();
    }
}
