/*
 * Produces a control signal from one of seven selectable waveform shapes, with one shape current
 * at a time. render first mixes any attached sources into the output value, then has the current
 * shape fill the buffer. setShape carries the outgoing shape's value and the level into the new
 * shape, then reapplies the active flag and mode to it. Call setSources before setSourceIndex or
 * clearSourceIndex, because sourceIndices stays null until then.
 */
package unnamed;

public class WaveOscillator extends Source {

    public final WaveShape[] shapes;
    public WaveShape currentShape;
    public int shapeIndex;
    public int mode;
    public boolean specialMode;
    
    /**
     * Listed in the same order as shapes, so shapeIndex selects both a name and its shape.
     */
    public static final String[] waveNames = new String[] {
        "Triangle",
        "Saw",
        "Pulse",
        "Random",
        "Random Smooth",
        "Triple Peak",
        "Sine",
    };
    
    public int[] sourceIndices;
    public Source[] sources;
    public float level;

    public WaveOscillator() {
        mode = 0;
        specialMode = false;
        // Holds seven entries; nextShapeIndex wraps after index 6, so that bound must change with
        // this array.
        shapes = new WaveShape[] {
                new SimpleShape(ShapeKind.TRIANGLE.create()),
                new SimpleShape(ShapeKind.SAW.create()),
                new SimpleShape(ShapeKind.PULSE.create()),
                new NoiseGenerator(false),
                new NoiseGenerator(true),
                new SimpleShape(ShapeKind.TRIPLE_PEAK.create()),
                new SimpleShape(ShapeKind.SINE.create())
        };
        shapeIndex = 0;
        currentShape = shapes[shapeIndex];
        level = 1.0f;
    }

    @Override
    public void render(int samples) {
        // sources stays null until setSources receives a non-null array; until then mixing is
        // skipped.
        if (sources != null)
            mixSources(0, sources, sourceIndices);

        currentShape.fillBuffer(buffer, samples);
    }

    @Override
    public void setActive(boolean active) {
        WaveShape shape = currentShape;
        shape.active = this.active = active;
    }

    @Override
    public void resetState() {
        currentShape.setRate(0.0f);
    }

    public void setSourceIndex(int i1, int i2) {
        sourceIndices[i1] = i2;
    }

    /**
     * Mixing starts from gain and adds each source whose gain is nonzero and whose index is 1. A
     * bipolar sample is mapped to 0..1, for example -0.4 becomes 0.3. The clamp runs after each
     * addition, so the order of sources matters: gain 0.8 plus 0.5 clamps to 1.0, and a later -0.3
     * then gives 0.7.
     */
    public final void mixSources(int offset, Source[] sources, int[] indices) {
        float mixed = gain;

        for (int i = 0, n = sources.length; i < n; i++) {
            Source source = sources[i];
            float level = source.gain;
            if (level != 0.0f && indices[i] == 1) {
                float value = source.bipolar ? 0.5f + source.buffer[offset] * 0.5f : source.buffer[offset];
                mixed += value * level;

                if (mixed > 1.0f) mixed = 1.0f;
                else if (mixed < 0.0f) mixed = 0.0f;
            }
        }

        if (mixed != output)
            output = mixed;
    }

    public int nextShapeIndex() {
        // For example, index 6 gives 0.
        int i = shapeIndex + 1;
        if (i > 6) i = 0;
        return i;
    }

    public float getOutput() {
        return currentShape.value;
    }

    public void setSources(SourceHost sourceHost, Source[] sources) {
        // With null sources, indices stays null and sourceIndices keeps its earlier array. New
        // entries start at -1, so no source is mixed until setSourceIndex sets it to 1.
        int[] indices = null;
        if (sources != null) {
            int n = sources.length;
            indices = new int[n];
            for (int i = 0; i < n; i++)
                indices[i] = -1;
            sourceIndices = indices;
        }

        this.sources = sources;
        super.bind(sourceHost, true);

        WaveShape[] shapes = this.shapes;
        for (WaveShape shape : shapes)
            shape.attach(sourceHost, sources, indices);
    }

    public void setMode(int mode) {
        this.mode = mode;
        WaveShape shape = currentShape;
        // special becomes true only for mode 2.
        shape.special = specialMode = mode == 2;
    }

    public void setLevel(float level) {
        this.level = level;
        currentShape.setAmount(level);
    }

    public void setShape(int shapeIndex) {
        // The outgoing shape's value is read before the switch so the new shape can morph from it.
        float rate = currentShape.value;
        this.shapeIndex = shapeIndex;

        currentShape = shapes[shapeIndex];
        currentShape.morphFrom(level, rate);
        currentShape.active = active;

        // Reapplies the mode so the newly chosen shape gets the special flag.
        setMode(mode);
    }

    public void setFrequency(float frequency) {
        currentShape.setRate(frequency);
    }

    public void resetPhase() {
        currentShape.setOffset(0.0f);
    }

    public void clearSourceIndex(int index) {
        sourceIndices[index] = -1;
    }

}
