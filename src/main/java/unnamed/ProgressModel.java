package unnamed;

import java.io.File;

/**
 * App-wide state. rootDir is the storage the user sees, dataDir the app's folder in it, where
 * StoragePaths builds its folder tree.
 */
public abstract class ProgressModel {
    public static File rootDir;
    public static File dataDir;
}
