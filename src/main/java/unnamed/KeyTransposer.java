package unnamed;

/**
 * Prepares a pattern for the notes of a MIDI file in a key: instrument patterns get the key's tonic
 * (in the octave from middle C) as their default note, so steps without a note of their own play
 * it. mode and retry leave the tonic alone: KeySignature already gives a minor key's own tonic as
 * root, and every pass of an import starts from new patterns.
 */
public abstract class KeyTransposer {
    public static final int NOTE = 14;

    public static void apply(int root, int mode, CopySource pattern, boolean retry) {
        if (pattern instanceof DeviceSlot) {
            ((DeviceSlot) pattern).params.defaults[NOTE] = (byte) (60 + root);
        }
    }
}
