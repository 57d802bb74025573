package unnamed;

/**
 * What kind of sound a track plays.
 */
public class PatchTypes {
    /**
     * Without a sample file the instrument plays its built-in patch.
     */
    public static boolean isPatch(SetInfo sample) {
        return sample == null;
    }
}
