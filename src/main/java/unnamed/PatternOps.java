package unnamed;

/**
 * Pattern geometry from a time signature: a bar of the signature is one row of the pattern, at
 * the finest rate (4, 2 or 1 steps per beat) whose row fits 16 steps.
 */
public class PatternOps {

    /**
     * Sets the rate and width for numerator/denominator (denominator 4 or 8), and a single bar
     * unless keepSteps. 4/4 gives rate 4 and width 16, 7/8 rate 4 and width 14, 9/8 rate 2 and
     * width 9, 18/8 rate 1 and width 9.
     */
    public static void applyTimeSignature(int numerator, int denominator, CopySource pattern, boolean keepSteps) {
        for (int rate = 4; rate >= 1; rate /= 2) {
            int steps = numerator * rate * 4;
            if (steps % denominator == 0 && steps / denominator <= 16) {
                pattern.rate = rate;
                pattern.width = steps / denominator;
                break;
            }
        }
        if (!keepSteps) {
            pattern.steps = 1;
        }
    }

    /**
     * The signature of a row: width 12 at rate 4 is "3/4", width 14 at rate 4 "7/8".
     */
    public static String describe(int width, int rate) {
        int eighths = width * 2 / rate;
        if (width * 2 % rate != 0) {
            return width + "/" + rate * 4;
        }
        return eighths % 2 == 0 ? eighths / 2 + "/4" : eighths + "/8";
    }
}
