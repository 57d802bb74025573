package unnamed;

/**
 * Stand-in for the audio library's synth renderer: its switch for the sample-rate mode the engine sets.
 */
public class SynthEngine {
    public static boolean sampleRateEnabled;
}
