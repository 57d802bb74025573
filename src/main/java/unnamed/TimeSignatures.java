package unnamed;

/**
 * Time signatures from a bar ratio (the beat denominator over the beat count, as the sequencer
 * keeps it) for MIDI files, which write the denominator as a power of two.
 */
public abstract class TimeSignatures {

    public static class Signature {
        public int numerator;
        public int denominator;

        public Signature(int numerator, int denominator) {
            this.numerator = numerator;
            this.denominator = denominator;
        }
    }

    /** The signature with the fewest beats (1 to 4) whose denominator is a power of two up to 32, or null. */
    public static Signature forRatio(double ratio) {
        for (int beats = 1; beats <= 4; beats++) {
            double denominator = ratio * beats;
            int rounded = (int) Math.round(denominator);
            if (Math.abs(denominator - rounded) < 1e-6 && rounded >= 1 && rounded <= 32
                    && Integer.bitCount(rounded) == 1) {
                return new Signature(beats, rounded);
            }
        }
        return null;
    }
}
