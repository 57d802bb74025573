/*
 * Generates random noise at block rate: fillBuffer writes only slots 0, BLOCK_SIZE, 2·BLOCK_SIZE
 * and so on, advancing a phase in 0..1024 and drawing a new value in [-1, 1) each time the phase
 * wraps. When interpolate is set, each written value is a linear blend toward the newest draw.
 * Inherited WaveShape state is copied into locals, updated and written back, so consecutive calls
 * continue one another. A sync point or pending sync resets the timing, and in single-cycle mode
 * the output holds a fixed value after the first wrap.
 */
package unnamed;

import java.util.Random;

public class NoiseGenerator extends WaveShape {
	public static final int BLOCK_SIZE = Source.BLOCK_SIZE;
	public static final Random RANDOM = new Random(System.currentTimeMillis());
	
	public float startValue = 0f;
	public float targetValue = 0f;
	public float currentValue = 0f;

	public boolean interpolate;
	
	public NoiseGenerator(boolean interpolate) {
		this.interpolate = interpolate;
	}

	@Override
	public void fillBuffer(float[] buffer, int num) {
		Source[] syncSrc = syncSources;
		int[] syncHash = syncHashes;
		boolean oneShot = inverted;
		boolean dual = singleCycle;
		boolean shot = cycleDone;
		float n0 = startValue;
		float n2 = targetValue;
		float n1 = currentValue;
		boolean interpolate2 = interpolate;
		boolean syncFirst = syncPending;
		
		float phase = position;
		float freq33 = increment;
		float periodInc = BLOCK_SIZE * freq33;
		
		int blockPos = 0;
		float nextValue;

		for (;;) {
			if (dual && shot) {
				// the cycle is done, output stays at the held value
				nextValue = n1;
				n1 = n0;
			}
			else {
				// restart on a sync point
				if (((syncSrc != null) && isSyncPoint(blockPos, syncSrc, syncHash)) || syncFirst) {
					float normPos = cycleLength / cycleScale;
					syncFirst = false;
					
					// One 1024-unit phase cycle spans cycleLength / cycleScale samples, so a
					// length of 4800 at scale 1 gives an increment of about 0.213 per sample.
					freq33 = 1024f / normPos;
					periodInc = BLOCK_SIZE * freq33;
					
					float timePhase = resetPhase;
					if (timePhase >= 0f) {
						resetPhase = -1f;
						phase = timePhase;
						shot = false;
					}
					
					if (phase == 0f) {
						n2 = RANDOM.nextFloat() * 2f - 1f;
						n1 = RANDOM.nextFloat() * 2f - 1f;
					}
				}

				if (interpolate2) {
					nextValue = n1;
					n1 = n2 + (n1 - n2) * phase / 1024f;
				}
				else {
					nextValue = n1;
				}
			}
			
			// invert output
			if (oneShot) { n1 = -n1; }
			
			buffer[blockPos] = n1;
			
			int nextPos = blockPos + BLOCK_SIZE;
			if (nextPos >= num) { break; }
			
			phase += periodInc;
			
			// calculate next value
			if (phase >= 1024f) {
				float n3 = RANDOM.nextFloat() * 2f - 1f;
				phase -= 1024f;

				if (dual) {
					if (!shot) {
						startValue = nextValue;
						n0 = nextValue;
					}
					n2 = nextValue;
					nextValue = n3;
					shot = true;
				}
				else {
					n2 = nextValue;
					nextValue = n3;
				}
			}
			blockPos = nextPos;
			n1 = nextValue;
		}
		
		// advance the phase over the remaining samples
		phase += (num - blockPos) * freq33;
		if (phase >= 1024f) {
			float n3 = RANDOM.nextFloat() * 2f - 1f;
			phase -= 1024f;

			if (dual) {
				if (!shot) {
					startValue = nextValue;
				}
				n2 = nextValue;
				shot = true;
			}
			else {
				n2 = nextValue;
			}
			nextValue = n3;
		}
		
		targetValue = n2;
		currentValue = nextValue;
		position = phase;
		increment = freq33;
		cycleDone = shot;
		syncPending = syncFirst;
	}
}
