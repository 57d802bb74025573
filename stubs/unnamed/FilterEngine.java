package unnamed;

/**
 * Stand-in for the audio library's filter renderer: its light mode switch, which the renderer reads to run cheaper.
 */
public class FilterEngine {
    public static boolean lightMode;
}
