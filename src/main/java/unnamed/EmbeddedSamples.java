package unnamed;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Samples a project or scene carries inside itself are unpacked into an "embedded" folder, one
 * subfolder per file they came from, under the name they had. Two unpacked copies of one sample
 * share that name (their content key) and their bytes.
 */
public abstract class EmbeddedSamples {
    public static final String FOLDER = "/embedded/";

    public static boolean isEmbedded(String path) {
        return path != null && path.contains(FOLDER);
    }

    public static String contentKey(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** True when both files hold the same bytes; a file that cannot be read matches nothing. */
    public static boolean sameContent(String path, String otherPath) {
        try {
            InputStream a = new BufferedInputStream(new FileInputStream(path));
            InputStream b;
            try {
                b = new BufferedInputStream(new FileInputStream(otherPath));
            } catch (IOException e) {
                a.close();
                throw e;
            }
            try {
                int next;
                do {
                    next = a.read();
                    if (next != b.read()) {
                        return false;
                    }
                } while (next != -1);
                return true;
            } finally {
                a.close();
                b.close();
            }
        } catch (IOException e) {
            return false;
        }
    }
}
