package unnamed;

/**
 * The metronome's click notes: a high one on the first beat of a bar, a lower one on the others.
 */
public class ResourceSet {
    public final int accentNote;
    public final int beatNote;

    public ResourceSet(int accentNote, int beatNote) {
        this.accentNote = accentNote;
        this.beatNote = beatNote;
    }

    public static ResourceSet defaults() {
        return new ResourceSet(84, 72);
    }
}
