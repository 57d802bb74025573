package unnamed;

/**
 * Pitch arithmetic of the sample editor: a frequency ratio in semitones (2 is 12, 0.5 is -12).
 */
public class AudioMath {
    public static float toSemitones(float ratio) {
        return (float) (12.0 * Math.log(ratio) / Math.log(2.0));
    }
}
