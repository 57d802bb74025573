package unnamed;

/**
 * The engine the app runs, and the reset of app-wide engine state before a new one is made.
 */
public class AppContext {
    public static Mixer engine;

    /**
     * Drops the engine and starts a new mixer graph for the next one.
     */
    public static void reset() {
        engine = null;
        AudioDefaults.exporter = new Audio();
    }

    // Shell (the main activity's start): the engine reads its presets and samples through the
    // app's assets and files
    public static void init() {
        AudioDefaults.files = new AssetFileResources(ButtonImages.context.getAssets());
    }
}
