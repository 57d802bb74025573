package unnamed;

/**
 * Sample references (SetInfo) made from file paths, before anything is read.
 */
public class SampleFiles {
    public static SetInfo open(String path) {
        return new SetInfo(PresetStrings.baseName(path), PresetStrings.fileName(path), path);
    }

    /** True for a missing or empty sample name: the track has no sample. */
    public static boolean isBlank(String name) {
        return name == null || name.trim().isEmpty();
    }
}
