package unnamed;

/**
 * The engine the app creates: one object for the song, which the screens reach as
 * SynthPanelController.
 */
public class Mixer extends SynthPanelController {

    // Shell (the init activity): what is kept for the next start
    public Limits.Settings getSettings() {
        return Limits.settings();
    }

    /** The song's tempo becomes the tempo the next engine starts at. */
    public void persistState() {
        Limits.tempo = getTempo();
    }
}
