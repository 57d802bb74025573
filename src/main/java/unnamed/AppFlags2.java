package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

/**
 * The settings the screens read, loaded from the preferences, and the licence gate they share.
 */
public abstract class AppFlags2 {
    /** Set while the licence is not valid: the restricted dialogs show a notice instead. */
    public static boolean restricted = true;
    /** Pads in one bank of the pad grid (6, 12 or 24); a track's bank is its index over this. */
    public static int gridSize = 12;
    public static boolean chngSceneAtEnd;
    public static boolean cyclePages;
    public static boolean quickSwitch;
    public static boolean showHints;
    public static boolean altStyle;
    public static boolean linkResetDisabled;

    public static SynthPanelController engine;

    public static void init(Context context, Activity activity) {
        restricted = !LicenseState.isValid();
        AppFlags.APP_NAME = context.getString(R.string.app_name);
        try {
            AppFlags.APP_VERSION = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        if (AppFlags.APP_VERSION == null) {
            AppFlags.APP_VERSION = "1.0";
        }
        PreferenceStore.PreferencesAccess prefs = PreferenceStore.get(context);
        gridSize = prefs.getInt("padGridSize", gridSize);
        chngSceneAtEnd = prefs.getBoolean("defaultChngSceneAtEndOfQuantum", chngSceneAtEnd);
        cyclePages = prefs.getBoolean("cyclePadPages", cyclePages);
        quickSwitch = prefs.getBoolean("quickModeSwitch", quickSwitch);
        showHints = prefs.getBoolean("showHints", showHints);
        altStyle = prefs.getBoolean("altButtonStyle", altStyle);
        linkResetDisabled = prefs.getBoolean("linkResetDisabled", linkResetDisabled);
        Limits.bpmAutomationAllowed = prefs.getBoolean("allwBpmAutomation", Limits.bpmAutomationAllowed);
        MetronomeSettings.setVolumePercent(prefs.getInt("metronomeVolumePercent", MetronomeSettings.volumePercent));
        DrumKitInstrument.pitchBendUpRange = prefs.getInt("pitchBendUpRange", DrumKitInstrument.pitchBendUpRange);
        DrumKitInstrument.pitchBendDownRange = prefs.getInt("pitchBendDownRange", DrumKitInstrument.pitchBendDownRange);
        // the file browser's preview and row size settings and each type's recent folders
        FileBrowserDialog.loadPreferences(context);
        FileBrowserDialog.loadRecentFolders(context);
    }

    /**
     * Binds the engine the screens work on, once the main activity has it.
     */
    public static void bind(SynthPanelController song, SynthPanelController controller, Handler handler, Context context,
            Activity activity, boolean restore) {
        engine = song;
    }

    /**
     * The tempo seek's position for a tempo: tenths of a BPM above the engine's minimum of 20.
     */
    public static int toProgress(float bpm) {
        return Math.max(0, Math.min(9790, Math.round((bpm - 20.0F) * 10.0F)));
    }

    /**
     * Names the files a save to path writes: one per listed track when perTrack is set, else the
     * one file, carrying the mix suffix when mix is set.
     */
    public static String describeTarget(String path, int type, boolean perTrack, boolean mix, int[] instrumentIndexes,
            int[] audioIndexes) {
        String name = PresetStrings.baseName(path);
        String extension = PresetStrings.extension(type);
        if (!perTrack) {
            return mix ? name + Limits.mixSuffix(instrumentIndexes, audioIndexes) + extension : name + extension;
        }
        StringBuilder names = new StringBuilder();
        for (int index : instrumentIndexes) {
            names.append(names.length() > 0 ? ", " : "").append(name).append(Limits.instrumentSuffix(index)).append(extension);
        }
        for (int index : audioIndexes) {
            names.append(names.length() > 0 ? ", " : "").append(name).append(Limits.audioSuffix(index)).append(extension);
        }
        return names.toString();
    }

    // ExportController's pattern exports: the files an export of each listed pattern writes,
    // named as AbstractSequencer.exportPatternSets names them (split: one file per track of each)
    public static String describePatterns(String path, int type, boolean split, int[] patternIndexes) {
        String name = PresetStrings.baseName(path);
        float tempo = AppContext.engine != null ? AppContext.engine.getClampedTempo() : Limits.tempo;
        StringBuilder names = new StringBuilder();
        for (int index : patternIndexes) {
            names.append(names.length() > 0 ? ", " : "").append(name).append(AbstractSequencer.patternSuffix(index, tempo))
                    .append(split ? "_*" : "").append(PresetStrings.extension(type));
        }
        return names.toString();
    }
}
