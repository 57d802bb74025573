package unnamed;

/**
 * Stand-in for the audio library's lfo renderer: its light mode switch, which the renderer reads to run cheaper.
 */
public class LfoEngine {
    public static boolean lightMode;
}
