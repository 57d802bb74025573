package unnamed;

/**
 * Interleaved frames that a Sink writes.
 */
public class AudioBuffer {
}
