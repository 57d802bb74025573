package unnamed;

import android.content.Context;

/**
 * Live recording of the song's output: whether the user switched it on (enabled), which holds while
 * the app is in use (active), whether a request was ever accepted (configured), its option, and who is told the recorded seconds. Recording is a
 * licensed feature: while the licence is not valid it cannot be switched on.
 */
public abstract class RecordingSettings {
    public interface Listener {
        void onCountChanged(int count);
    }

    public static boolean enabled;
    public static boolean foreground;
    public static boolean configured;
    public static boolean optionOn;
    public static Listener listener;

    public static void init() {
        reset();
    }

    public static void reset() {
        enabled = false;
        configured = false;
        optionOn = false;
        listener = null;
    }

    public static boolean isAvailable() {
        return LicenseState.isValid();
    }

    /**
     * Switches recording on or off; switching on is refused while recording is not available.
     */
    public static boolean requestEnable(boolean enabled) {
        if (enabled && !isAvailable()) {
            return false;
        }
        configured = true;
        RecordingSettings.enabled = enabled;
        return true;
    }

    public static boolean isConfigured() {
        return configured;
    }

    /** Told whether the app is in use: recording stays on only while it is. */
    public static void setActive(boolean on) {
        foreground = on;
    }

    public static boolean isActive() {
        return enabled && foreground;
    }

    /** True while the host writes a recording. */
    public static boolean isRecording() {
        return AudioDefaults.host != null && AudioDefaults.host.preset.isActive();
    }

    public static boolean isOptionOn() {
        return optionOn;
    }

    public static void setOptionOn(boolean on) {
        optionOn = on;
    }

    public static void setListener(Listener l) {
        listener = l;
    }

    /** The seconds of stereo 16-bit audio at the host's rate that the data folder has room for. */
    public static int getLimit() {
        java.io.File dir = ProgressModel.dataDir;
        int rate = AudioDefaults.host != null ? AudioDefaults.host.getSampleRate() : 44100;
        return dir == null ? 0 : (int) (dir.getUsableSpace() / (rate * 4L));
    }

    /** Keeps the output settings and the recording option for the next start. */
    public static void store(Limits.Settings settings, Context context) {
        PreferenceStore.get(context).edit().putInt("outputChannels", settings.channels).putBoolean("recordingOption", optionOn).apply();
    }
}
