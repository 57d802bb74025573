package unnamed;

/**
 * A key as a MIDI key-signature event holds it: sharps (negative for flats) and major or minor.
 */
public class KeySignature {
    public static final KeySignature DEFAULT = new KeySignature(0, 0);
    public int sharps;
    public int minor;
    /** pitch class of the tonic, 0 for C */
    public int root;

    public KeySignature(int sharps, int minor) {
        this.sharps = sharps;
        this.minor = minor;
        // each sharp moves the major tonic a fifth up; a minor key sits a minor third below
        this.root = ((sharps * 7 + (minor != 0 ? 9 : 0)) % 12 + 12) % 12;
    }

    /** 0 major, 1 minor */
    public int mode() {
        return minor != 0 ? 1 : 0;
    }
}
