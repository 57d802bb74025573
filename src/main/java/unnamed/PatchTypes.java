package unnamed;

/**
 * What a sound's file type is.
 */
public class PatchTypes {
    /**
     * A synth preset (file type 3) is a patch; samples and kits are not.
     */
    public static boolean isPatch(int type) {
        return type == 3;
    }
}
