package unnamed;

import java.io.File;

public abstract class FileOps {

    /**
     * Deletes the file at path. With recursive, a folder goes with everything in it; without, only
     * an empty folder goes.
     */
    public static boolean delete(String path, boolean recursive) {
        File file = new File(path);
        File[] children = recursive ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                delete(child.getAbsolutePath(), true);
            }
        }
        return file.delete();
    }
}
