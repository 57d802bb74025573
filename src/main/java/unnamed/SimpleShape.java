/*
 * Fills a buffer by stepping a phase through the table by increment, scaling by amount and
 * optionally inverting. The phase carries over between calls in position. A sync resets it, and in
 * single-cycle mode the last value is held after one period.
 */
package unnamed;

/**
 * A wave read from a one-period table.
 */
public class SimpleShape extends WaveShape {
    public final float[] table;

    public SimpleShape(float[] table) {
        this.table = table;
    }

    @Override
    public void fillBuffer(float[] buffer, int num) {
        float phase = position;
        for (int i = 0; i < num; i++) {
            // Sync sources are checked only at the start of each Source.BLOCK_SIZE block, while a
            // pending sync applies at once.
            if ((syncSources != null && i % Source.BLOCK_SIZE == 0 && isSyncPoint(i, syncSources, syncHashes)) || syncPending) {
                syncPending = false;
                phase = resetPhase >= 0f ? resetPhase : 0f;
                resetPhase = -1f;
                cycleDone = false;
            }
            // The mask wraps the index into 0..1023, so phase 1023.7 reads entry 1023.
            float v = cycleDone ? value : table[(int) phase & (ShapeKind.TABLE_SIZE - 1)] * amount;
            buffer[i] = inverted ? -v : v;
            value = v;
            phase += increment;
            if (phase >= 1024f) {
                phase -= 1024f;
                if (singleCycle)
                    cycleDone = true;
            }
        }
        position = phase;
    }
}
