package unnamed;

/**
 * What one render call did: frames written and seconds advanced.
 */
public class ProcessResult {
    public int sampleCount;
    public float timeAdvanced;
}
