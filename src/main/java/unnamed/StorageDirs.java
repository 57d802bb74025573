package unnamed;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * The device's shared folders a saved file can be copied to, and the free space of the storage the
 * app writes its files to.
 */
public abstract class StorageDirs {
    public static final String DIR_SAMPLES = Environment.DIRECTORY_MUSIC;
    public static final String DIR_PRESETS = Environment.DIRECTORY_DOCUMENTS;
    public static final String DIR_MIDI = Environment.DIRECTORY_MUSIC;
    public static final String DIR_AUDIO = Environment.DIRECTORY_MUSIC;

    /** the shared folder of that kind */
    public static File getDir(Context context, String kind) {
        return Environment.getExternalStoragePublicDirectory(kind);
    }

    /** The shared storage is there to be written. */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** free space of the app's data storage in MB */
    public static int getFreeSpace(Context context) {
        StatFs stat = new StatFs(StoragePaths.getDataDir().getAbsolutePath());
        return (int) (stat.getAvailableBytes() / (1024L * 1024L));
    }
}
