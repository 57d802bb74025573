package unnamed;

/**
 * The engine the app creates: one object for the song, which the screens reach as
 * SynthPanelController.
 */
public class Mixer extends SynthPanelController {
}
