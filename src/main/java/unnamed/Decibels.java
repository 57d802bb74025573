package unnamed;

/**
 * Levels in decibels and as gain factors (0 dB is a factor of 1, -6 dB about 0.5).
 */
public class Decibels {
    public static float toGain(float decibels) {
        return (float) Math.pow(10.0, decibels / 20.0);
    }
}
