package unnamed;

/**
 * A window over N samples: computeWeight gives the weight of sample n.
 */
public abstract class WindowFunction {

    public abstract float computeWeight(int N, int n);

    public static double cosine(double angle) {
        return Math.cos(angle);
    }
}
