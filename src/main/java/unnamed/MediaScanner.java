package unnamed;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Tells the system's media index about a file written to a shared folder, so other apps see it.
 */
public class MediaScanner {
    public final Context context;
    public final String path;

    public MediaScanner(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    public void scan() {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
