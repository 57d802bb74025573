package unnamed;

/**
 * Stand-in for the audio library's voice renderer: its switch for the sample-rate mode the engine sets.
 */
public class VoiceEngine {
    public static boolean sampleRateEnabled;
}
