package unnamed;

import android.content.Context;

import java.io.File;

/**
 * App-wide state. rootDir is the storage the user sees, dataDir the app's folder in it, where
 * StoragePaths builds its folder tree. value is the audio host's load: the share, in percent, of
 * each buffer period it spends rendering.
 */
public abstract class ProgressModel {
    public static File rootDir;
    public static File dataDir;
    public static volatile int value;

    public static void reset() {
        value = 0;
    }

    /** Shows a failure: the title and the exception's message. */
    public static void showError(Context context, String title, Exception e, boolean cancelable) {
        new DialogBuilder(context).setTitle(title).setMessage(e.getMessage()).setCancelable(cancelable)
                .setPositiveButton(context.getString(R.string.ok), null).show();
    }
}
