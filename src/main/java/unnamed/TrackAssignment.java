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

    // SoundSetController's MIDI import list: the target the user picks for the track

    /** A track of the drum channel goes to an audio track only when forced (the user agreed). */
    public void assignSynth(int target, boolean force) {
        if (drums && !force) {
            return;
        }
        drums = false;
        instrument = -1;
        audio = target;
    }

    public void assignDrum(int target) {
        drums = false;
        instrument = target;
        audio = -1;
    }

    public void assignAllDrums() {
        drums = true;
        instrument = -1;
        audio = -1;
    }

    public void unassign() {
        drums = false;
        instrument = -1;
        audio = -1;
    }

    public boolean isAssigned() {
        return drums || instrument >= 0 || audio >= 0;
    }
}
