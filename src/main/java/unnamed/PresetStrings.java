package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's file kinds and their folders, and the reading and writing of its own files. A kind is a
 * type number: its folder under the data dir, its extension, its name for people and its MIME type.
 * Type 21 stands for folders. Paths that start with "name:" are asset folders (see
 * AssetFileResources).
 */
public abstract class PresetStrings {
    /** the subfolder of the data dir for each type; null for asset folders and for none */
    public static final String[] FOLDERS = {"patterns", "patternsets", "soundsets", "synthpresets", "samplepacks",
            "usersamples", "rhythmpatterns", "synthpatterns", "export", "export", "usersamples", "spsynthpresets",
            "spsoundsets", "samplepacks", "midiexport", null, "usersamples", "midiexport", "midisettings",
            "gprdprojects", "gprdscenes", null, null, null};
    public static final String[] EXTENSIONS = {".ptn", ".pst", ".sst", ".syp", "", ".wav", ".rpt", ".spt", ".wav",
            ".wav", ".wav", ".syp", ".sst", ".wav", ".mid", ".syp", ".wav", ".mid", ".mst", ".prj", ".scn", "", "", ""};
    public static final String[] NAMES = {"Pattern", "Pattern Set", "Sound Set", "Synth Preset", "Sample Pack",
            "Sample", "Rhythm Pattern", "Synth Pattern", "Audio Export", "Pattern Audio", "Instrument Sample",
            "Factory Synth Preset", "Factory Sound Set", "Factory Sample", "MIDI Export", "Init Synth Preset",
            "Edited Sample", "MIDI File", "MIDI Settings", "Project", "Scene", "Folder", "Recent", "File"};
    public static final String INIT_PRESETS = "initsynthpresets:";
    /** the app's own kinds reach a picker as generic binary data */
    public static final String OWN_MIME = "application/octet-stream";
    /** types a file browser opens: each keeps its own list of recent folders (21 are folders, 22 the loaded samples) */
    public static final int[] browsableFolderTypes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 23};
    public static boolean allowExternal = true;
    public static boolean showUpEntry = true;
    public static boolean foldersAllowed = true;

    public static String extension(int type) {
        return EXTENSIONS[type];
    }

    /** With backup the extension of an automatic copy (autosave) of that kind. */
    public static String extension(int type, boolean backup) {
        return backup && !EXTENSIONS[type].isEmpty() ? EXTENSIONS[type] + "~" : EXTENSIONS[type];
    }

    /** The extension of the audio files an export writes. */
    public static String text(int type) {
        return extension(type);
    }

    public static String folderName(int type) {
        return NAMES[type];
    }

    public static String getSubfolder(int type) {
        return FOLDERS[type];
    }

    /** The folder of type: a folder of the data dir, or an asset folder. */
    public static String folderPath(int type) {
        if (type == 15) {
            return INIT_PRESETS;
        }
        return StoragePaths.getSubDir(FOLDERS[type]).getAbsolutePath();
    }

    /** folder and name with one slash between them; null when either is null */
    public static String join(String folder, String name) {
        if (folder == null || name == null) {
            return null;
        }
        if (folder.endsWith("/") || folder.endsWith(":")) {
            return folder + name;
        }
        return folder + "/" + name;
    }

    public static String getFolderName(String path) {
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf(':'));
        return path.substring(slash + 1);
    }

    /** The name of a file without its folder and extension. */
    public static String baseName(String path) {
        String name = getFolderName(path);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The extension of a file name with its dot, or "" */
    public static String extensionOf(String path) {
        String name = getFolderName(path);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot) : "";
    }

    /** The folder of a path, without the last slash ("" for a bare name). */
    public static String parentOf(String path) {
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            int colon = path.lastIndexOf(':');
            return colon < 0 ? "" : path.substring(0, colon + 1);
        }
        return slash == 0 ? "/" : path.substring(0, slash);
    }

    // sample browsers (SoundSetController): a path outside the app's data folder
    public static boolean isExternalPath(String path) {
        return !path.startsWith(StoragePaths.getDataDir().getAbsolutePath());
    }

    public static boolean isFileSystemPath(String path) {
        return path.startsWith("/");
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static boolean matchesName(String fileName, int type) {
        String extension = EXTENSIONS[type];
        return !extension.isEmpty() && fileName.toLowerCase().endsWith(extension);
    }

    public static boolean matchesFolder(String path, int type) {
        String folder = folderPath(type);
        return path.startsWith(folder);
    }

    public static String mimeType(int type) {
        String extension = EXTENSIONS[type];
        if (extension.equals(".wav")) {
            return "audio/x-wav";
        }
        if (extension.equals(".mid")) {
            return "audio/midi";
        }
        return OWN_MIME;
    }

    public static boolean matchesMimeType(String mime, int type) {
        if (mime == null) {
            return false;
        }
        String own = mimeType(type);
        return own != OWN_MIME && (mime.equals(own) || own.equals("audio/x-wav") && mime.equals("audio/wav")
                || own.equals("audio/midi") && mime.equals("audio/x-midi"));
    }

    /** The MIME types a picker offers for type; withGeneric adds generic binary data. */
    public static String[] getMimeTypes(int type, boolean withGeneric) {
        String own = mimeType(type);
        if (own == OWN_MIME) {
            return new String[]{OWN_MIME};
        }
        return withGeneric ? new String[]{own, OWN_MIME} : new String[]{own, own.equals("audio/x-wav") ? "audio/*" : "audio/x-midi"};
    }

    public static String[] listFiles(String folder, int type) {
        return listFilesFiltered(folder, type, false);
    }

    /**
     * The names in folder of type (type 21: the folders), sorted; null when folder cannot be read.
     * hideDotted leaves out names that start with a dot.
     */
    public static String[] listFilesFiltered(String folder, int type, boolean hideDotted) {
        File[] files = new File(folder).listFiles();
        if (files == null) {
            return null;
        }
        ArrayList<String> names = new ArrayList<String>();
        for (File file : files) {
            String name = file.getName();
            if (hideDotted && name.startsWith(".")) {
                continue;
            }
            boolean wanted = type == 21 ? file.isDirectory()
                    : file.isFile() && (EXTENSIONS[type].isEmpty() || matchesName(name, type));
            if (wanted) {
                names.add(name);
            }
        }
        String[] result = names.toArray(new String[0]);
        Arrays.sort(result, String.CASE_INSENSITIVE_ORDER);
        return result;
    }

    public static String readText(String path) {
        try {
            return new String(FileResources.readAllBytes(new FileInputStream(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("ERROR: Unable to read '" + path + "'!", e);
        }
    }

}
