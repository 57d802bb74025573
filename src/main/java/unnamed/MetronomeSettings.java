package unnamed;

/**
 * The metronome's volume in percent (50 to 100), kept in the preferences as
 * "metronomeVolumePercent" and read back at start.
 */
public abstract class MetronomeSettings {
    public static int volumePercent = 100;

    public static int getVolumePercent() {
        return volumePercent;
    }

    public static void setVolumePercent(int percent) {
        volumePercent = Math.max(50, Math.min(100, percent));
    }
}
