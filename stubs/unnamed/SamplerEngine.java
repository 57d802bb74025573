package unnamed;

/**
 * Stand-in for the audio library's sampler renderer: its light mode switch, which the renderer reads to run cheaper.
 */
public class SamplerEngine {
    public static boolean lightMode;
}
