package unnamed;

import java.io.File;
import java.io.IOException;

/**
 * The key a file is known by whichever way its path was written: its canonical path, or the
 * absolute one when the file system cannot resolve it.
 */
public abstract class MediaStore2 {
    public static String toKey(String path) {
        File file = new File(path);
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }
}
