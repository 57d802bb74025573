package unnamed;

import android.view.View;

import java.io.File;

/**
 * The sample editor's model: the sample it shows (sample, read from the file current), the
 * selection and cursor in frames, and the history of edits. Every edit is saved as the next
 * numbered file of the audio editor folder (StoragePaths.uniqueFileName) and loaded from there,
 * so going back and forth (getPreviousName, getNextName) walks those files, starting from the file
 * first opened (origin). bank and program name the track slot the editor was opened for.
 */
public class LoadParams {
    /** the two directions of SampleEditing.fade */
    public static final int FADE_IN = 0;
    public static final int FADE_OUT = 1;
    /** the curve exponents of fade in and fade out (1 a straight line), shown in the Edit menu */
    public static int primarySlotCount = 1;
    public static int secondarySlotCount = 2;
    /** the levels in dB the two normalize edits bring the loudest frame to */
    public static int firstCount = 0;
    public static int secondCount = -3;
    /** pitch and stretch factors in tenths of a percent (1000 leaves the sample as it is) */
    public static int stretchRatio = 1000;
    public static int pitchRatio = 1000;
    /** editor settings (preferences se...) */
    public static boolean snapMarkerToZeroPass = false;
    public static int zeroPassScanRange = 50;
    public static int smoothDelete1XfadeMs = 10;
    public static int smoothDelete2XfadeMs = 50;
    public static int noiseGate1ThresholdDb = -30;
    public static int noiseGate2ThresholdDb = -20;

    /** redraws the editor panel (its waveform, markers and bars) from this model */
    public Runnable panel;
    public final View view;
    public final PresetFile.SampleData target;
    public final FilterControl filter;
    public final String packageName;
    public final int bank;
    public final int program;
    public SampleData sample;
    /** the format pasted audio is converted to: the sample's own */
    public SampleData format;
    public SetInfo current;
    public String origin;
    /** the file the history starts from (origin's), whose name the editor shows */
    public SetInfo info;
    public int selectionMode;
    public int start;
    public int end;
    public int position;
    public boolean modified;
    public boolean looping;
    public SamplePreviewer previewer = new SamplePreviewer();

    public LoadParams(View view, PresetFile.SampleData target, FilterControl filter, int bank, int program) {
        this.view = view;
        this.target = target;
        this.filter = filter;
        this.bank = bank;
        this.program = program;
        packageName = view.getContext().getPackageName();
        filter.params = this;
    }

    public static float getStretchFactor() {
        return stretchRatio / 1000.0f;
    }

    public static float getPitchFactor() {
        return pitchRatio / 1000.0f;
    }

    public static void loadSettings(PreferenceStore.PreferencesAccess prefs) {
        snapMarkerToZeroPass = prefs.getBoolean("seSnapMarkerToZeroPass", snapMarkerToZeroPass);
        zeroPassScanRange = prefs.getInt("seZeroPassScanRange", zeroPassScanRange);
        smoothDelete1XfadeMs = prefs.getInt("seSmoothDelete1XfadeMs", smoothDelete1XfadeMs);
        smoothDelete2XfadeMs = prefs.getInt("seSmoothDelete2XfadeMs", smoothDelete2XfadeMs);
        noiseGate1ThresholdDb = prefs.getInt("seNoiseGate1ThresholdDb", noiseGate1ThresholdDb);
        noiseGate2ThresholdDb = prefs.getInt("seNoiseGate2ThresholdDb", noiseGate2ThresholdDb);
    }

    /**
     * Shows data, read from info. replace makes info the file the history starts from and clears
     * the selection; otherwise (an edit's result) the selection stays.
     */
    public synchronized void setSample(SampleData data, SetInfo info, boolean replace) {
        sample = data;
        format = data;
        current = info;
        if (replace || origin == null) {
            origin = info.path;
            this.info = info;
            modified = false;
            position = 0;
            clearSelection();
        }
        if (filter != null) {
            // a loaded sample puts the transport from recording to playing it
            filter.recording = false;
        }
        int last = data.frames() - 1;
        start = Math.min(start, last);
        end = Math.min(end, last);
        position = Math.min(position, last + 1);
    }

    public boolean hasSample() {
        return sample != null;
    }

    public boolean hasSelection() {
        return hasSample() && selectionMode != 0;
    }

    public int selectionStart() {
        return start;
    }

    public int selectionEnd() {
        return end;
    }

    public int cursor() {
        return position;
    }

    public void setCursor(int frame) {
        position = frame;
    }

    /**
     * Selects start to end (both included; with snapMarkerToZeroPass each end moves to the nearest
     * zero crossing within zeroPassScanRange frames) and puts the cursor at cursor.
     */
    public void setSelection(int start, int end, int cursor, int mode) {
        this.start = snap(Math.min(start, end));
        this.end = snap(Math.max(start, end));
        position = cursor;
        selectionMode = mode;
    }

    /** Hides the selection; its range stays for the edit that asked for this. */
    public void clearSelection() {
        selectionMode = 0;
    }

    /** Before an edit of the selection: without one the edit covers the whole sample. */
    public void prepareEdit() {
        if (!hasSelection()) {
            start = 0;
            end = sample.frames() - 1;
        }
    }

    public int snap(int frame) {
        if (!snapMarkerToZeroPass || sample == null) {
            return frame;
        }
        float[] samples = sample.channels[0];
        for (int distance = 0; distance <= zeroPassScanRange; distance++) {
            for (int candidate : new int[]{frame - distance, frame + distance}) {
                if (candidate > 0 && candidate < samples.length
                        && (samples[candidate - 1] < 0.0f) != (samples[candidate] < 0.0f)) {
                    return candidate;
                }
            }
        }
        return frame;
    }

    public void markModified() {
        modified = true;
    }

    public boolean isModified() {
        return modified;
    }

    public boolean isValid() {
        return current != null && new File(current.path).exists();
    }

    /** The editor was opened empty, not for a track slot. */
    public boolean isBasicMode() {
        return bank == 0;
    }

    public boolean isStartable() {
        return hasSample();
    }

    public boolean isLooping() {
        return looping;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /** Edit menu conditions: a sample, the clipboard, a selection. */
    public boolean isUnlocked() {
        return hasSample();
    }

    public boolean hasExtendedImport() {
        return new File(clipboardPath()).exists();
    }

    public boolean isRestricted() {
        return !hasSelection();
    }

    public boolean hasExtraImport() {
        return hasSelection() && end - start + 1 < sample.frames();
    }

    public String clipboardPath() {
        return StoragePaths.getAudioEditorDir(packageName).getAbsolutePath() + "/clipboard" + PresetStrings.extension(16);
    }

    /** Where the result of an edit made without a sample is written. */
    public String fileName() {
        return StoragePaths.uniqueFileName(packageName, "");
    }

    /** True when entry is one of the history files. */
    public boolean contains(SetInfo entry) {
        return entry != null && entry.path.startsWith(StoragePaths.getAudioEditorDir(packageName).getAbsolutePath() + "/");
    }

    public String getPreviousName() {
        return current == null ? null : StoragePaths.previousFileName(packageName, current.path, origin);
    }

    public String getNextName() {
        return current == null ? null : StoragePaths.findUnusedName(packageName, current.path, origin);
    }

    /** The files to keep when the editor closes: the one shown, and the one it started from. */
    public String getCurrentPath() {
        return current == null ? null : current.path;
    }

    public String getOriginPath() {
        return origin;
    }

    /** Plays the selection, or from the cursor to the end, looping when set. */
    public void start() {
        if (!hasSample()) {
            return;
        }
        int from = hasSelection() ? start : Math.min(position, sample.frames() - 1);
        int to = hasSelection() ? end : sample.frames() - 1;
        previewer.play(SampleEditing.extract(sample, from, to, null), looping);
    }

    public void stopRecorder() {
        previewer.stop();
        if (filter != null) {
            filter.playing = false;
            filter.update();
        }
    }

    /** Back to the start: the cursor at 0, no selection. */
    public void reset() {
        position = 0;
        clearSelection();
        refresh();
    }

    /** Redraws the panel, on the view's thread. */
    public void refresh() {
        if (panel != null) {
            view.post(panel);
        }
    }

    public void release() {
        previewer.stop();
        sample = null;
        format = null;
    }
}
