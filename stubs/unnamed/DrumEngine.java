package unnamed;

/**
 * Stand-in for the audio library's drum renderer: its light mode switch, which the renderer reads to run cheaper.
 */
public class DrumEngine {
    public static boolean lightMode;
}
