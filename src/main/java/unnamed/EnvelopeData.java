package unnamed;

/**
 * Envelope values that a MIDI import lays onto the kit tracks it fills (PatternCopier.applyEnvelope).
 */
public class EnvelopeData {
    public byte[] data;
}
