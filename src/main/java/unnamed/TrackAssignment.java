package unnamed;

/**
 * Where the notes of one MIDI track go on import: the drum instruments by the General MIDI drum
 * map, one instrument, one audio track, or nowhere (-1 each).
 */
public class TrackAssignment {
    public boolean drums;
    public int instrument = -1;
    public int audio = -1;
    public boolean applyEnvelope;
}
