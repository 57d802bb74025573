/*
 * Computes Hann window weights as 0.5·(1 − WindowFunction.cosine(2πn/(N−1))).
 */
package unnamed;

public class HannWindow extends WindowFunction {

  @Override
  public float computeWeight(int N, int n) {
    return 0.5f * (1 - (float) WindowFunction.cosine((2.0f * (float) Math.PI * n) / (N - 1)));
  }

  @Override
  public String toString() {
    return "Hann Window";
  }

}
