/*
 * Sums audio frames per channel into a buffer sized from the source's channel and frame counts.
 * applyShaping writes that sum out, scaled by a depth-based gain and passed through the same
 * soft-clip curve as SoftClip. After prime, applyShaping outputs the source's initial values on
 * every channel, and the next accumulate overwrites the buffer instead of adding to it, which also
 * ends priming. So applyShaping called between prime and accumulate yields the initial values.
 */
package unnamed;

public class SoftClipState {
   public int channelCount;
   public float[][] state;
   public boolean primed;
   public float gain = 1.0f;
   public float[] initialValues;
   public int depth;

   public SoftClipState(int depth, SourceHost source) {
      this.channelCount = source.getChannelCount();
      int frameCount = source.getFrameCount();
      this.state = new float[this.channelCount][frameCount];
      this.depth = depth;
      this.updateGain(1.0f);
      this.initialValues = source.initialValues;
   }
   
   public void applyShaping(float[][] output, int frames) {
      if (this.primed) {
         for (float[] channel : output) {
            // Copies frames values into every output array, not only the first channelCount
            // arrays, so initialValues must hold at least frames values.
            System.arraycopy(this.initialValues, 0, channel, 0, frames);
         }
      } else {
         float gain = this.gain;

         for(int channelIndex = 0; channelIndex < this.channelCount; ++channelIndex) {
            float[] source = this.state[channelIndex];
            float[] target = output[channelIndex];

            // frames must not exceed the frame count the buffer was sized with.
            for(int frame = 0; frame < frames; ++frame) {
               float sample = source[frame];
               float scaled = sample * gain;
               if (scaled <= -1.25f) {
                  scaled = -0.984375f;
               } else if (scaled >= 1.25f) {
                  scaled = 0.984375f;
               } else {
                  scaled = 1.1f * scaled - 0.2f * scaled * scaled * scaled;
               }

               target[frame] = scaled;
            }
         }
      }
   }

   public void prime() {
      this.primed = true;
   }
   
   public void accumulate(float[][] input, int frames) {
      if (this.primed) {
         for(int channelIndex = 0; channelIndex < this.channelCount; ++channelIndex) {
            float[] source = input[channelIndex];
            float[] target = this.state[channelIndex];
            System.arraycopy(source, 0, target, 0, frames);
         }
         this.primed = false;
      } else {
         for(int channelIndex = 0; channelIndex < this.channelCount; ++channelIndex) {
            float[] target = this.state[channelIndex];
            float[] source = input[channelIndex];

            for(int frame = 0; frame < frames; ++frame) {
               target[frame] += source[frame];
            }
         }
      }
   }
   
   public void updateGain(float factor) {
      // Depth is capped at 10. Depth 5 with factor 1 gives 1 / (2.1 + 1), about 0.323; depth 20 is
      // treated as 10, giving 1 / 5.2, about 0.192.
      int limitedDepth = this.depth > 10 ? 10 : this.depth;
      this.gain = 1.0f / (limitedDepth * factor * 0.42f + 1.0f);
   }
}
