/*
 * Each constant builds one period of its wave as 1024 values at phase x = i/1024, swinging between
 * -1 and 1.
 */
package unnamed;

/**
 * The fixed LFO waves. create gives one period as a table over the phase 0..1024.
 */
public enum ShapeKind {
    TRIANGLE, SAW, PULSE, TRIPLE_PEAK, SINE;

    /**
     * A power of two, so readers can wrap an index with a mask of TABLE_SIZE - 1.
     */
    public static final int TABLE_SIZE = 1024;

    public float[] create() {
        float[] table = new float[TABLE_SIZE];
        for (int i = 0; i < TABLE_SIZE; i++) {
            float x = i / (float) TABLE_SIZE;
            switch (this) {
                // Rises from -1 at x = 0 to 1 at x = 0.5 and falls back toward -1, passing 0 at
                // 0.25 and 0.75.
                case TRIANGLE: table[i] = x < 0.5f ? 4f * x - 1f : 3f - 4f * x; break;
                case SAW: table[i] = 2f * x - 1f; break;
                case PULSE: table[i] = x < 0.5f ? 1f : -1f; break;
                case TRIPLE_PEAK: table[i] = (float) Math.sin(2 * Math.PI * x) * (float) Math.abs(Math.sin(3 * Math.PI * x)); break;
                default: table[i] = (float) Math.sin(2 * Math.PI * x); break;
            }
        }
        return table;
    }
}
