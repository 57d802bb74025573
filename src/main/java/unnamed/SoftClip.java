/*
 * Two stateless helpers that weigh two inputs into one value and pass it through one saturation
 * curve. Values at or beyond plus or minus 1.25 clamp to plus or minus 0.984375; inside that range
 * the curve is 1.1x minus 0.2x cubed. At 1.25 that formula also gives 0.984375, so the curve meets
 * the clamp without a jump.
 */
package unnamed;

public abstract class SoftClip {
   public static final float softClipSum(float left, float right) {
      float sum = left * 0.75f + 0.75f * right;
      sum = sum * 0.6896551f;
      if (sum <= -1.25f) {
         sum = -0.984375f;
      } else if (sum >= 1.25f) {
         sum = 0.984375f;
      } else {
         float shaped = 1.1f * sum - 0.2f * sum * sum * sum;
         sum = shaped;
      }

      return sum;
   }
   
   public static final float softClipMix(float first, float firstLevel, float second, float secondLevel) {
      float levelSum = firstLevel + secondLevel;
      float mix = first * firstLevel + second * secondLevel;
      // The divisor is 1 plus 0.3 times the sum of the levels, and it only divides when it is
      // above 1; levels of 1 and 1 give 1.6.
      float divisor = 0.3f * levelSum + 1.0f;
      if (divisor > 1.0F) {
         mix /= divisor;
      }
      if (mix <= -1.25f) {
         mix = -0.984375f;
      } else if (mix >= 1.25f) {
         mix = 0.984375f;
      } else {
         float shaped = 1.1f * mix - 0.2f * mix * mix * mix;
         mix = shaped;
      }
      return mix;
   }
}
