package unnamed;

/**
 * What an import of automation may change. The constructor's flag sets every part at once.
 */
public class ImportOptions {
    public boolean includeParameters;
    public boolean includeMutes;
    public boolean includeLevels;

    public ImportOptions(boolean all) {
        includeParameters = all;
        includeMutes = all;
        includeLevels = all;
    }
}
