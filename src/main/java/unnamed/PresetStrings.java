package unnamed;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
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

    public static String typeName(int type) {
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

    public static String fileName(String path) {
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf(':'));
        return path.substring(slash + 1);
    }

    /** The name of a file without its folder and extension. */
    public static String baseName(String path) {
        String name = fileName(path);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The extension of a file name with its dot, or "" */
    public static String extensionOf(String path) {
        String name = fileName(path);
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


    public static final int PROJECT_TAG = 0x50524A31, SCENE_TAG = 0x53434E31, SOUND_SET_TAG = 0x53535431;

    /** path itself when it is one, else name in the folder of type with its extension */
    public static String filePath(String name, int type) {
        return name.indexOf('/') >= 0 ? name : join(folderPath(type), name + extension(type));
    }

    /**
     * Writes a project: the whole snapshot (every pattern of every track, their arrangement, meter,
     * loop and names). An existing file is written over: the file browser asks before it hands on
     * a name that exists, and overwrite (exportProject passes its skipNormalization) is not that
     * answer. The snapshot comes back named after the file.
     */
    public static SnapshotState writeProject(SnapshotState state, String fileName, boolean overwrite,
            EditCallback callback) {
        String path = filePath(fileName, 19);
        state.presetName = baseName(path);
        state.presetCategory = null;
        state.name = state.presetName;
        state.path = path;
        writeSnapshot(path, PROJECT_TAG, false, state, callback);
        return state;
    }

    /** Writes one scene (the patterns of one slot, saveAt) into a scene file. */
    public static void saveSnapshot(SnapshotState state, String name, boolean integrated, EditCallback callback) {
        writeSnapshot(filePath(name, 20), SCENE_TAG, integrated, state, callback);
    }

    public static SnapshotState readSong(String path, EditCallback callback) {
        return readSnapshot(path, PROJECT_TAG, callback);
    }

    /** Reads a scene file. */
    public static SnapshotState readSongTemplate(String path, EditCallback callback) {
        return readSnapshot(path, SCENE_TAG, callback);
    }

    /** Writes the settings of every track (a sound set); an autosave gets the backup extension. */
    public static void saveSoundSet(TrackSet set, String fileName, boolean isAutoSave, EditCallback callback) {
        String path = fileName.indexOf('/') >= 0 ? fileName : join(folderPath(2), fileName + extension(2, isAutoSave));
        writeSnapshot(path, SOUND_SET_TAG, isAutoSave, set, callback);
    }

    public static TrackSet loadSoundSet(String path, EditCallback callback) {
        TrackSet set = (TrackSet) readFile(path, SOUND_SET_TAG, new TrackSet(0, 0, 0, 0), callback);
        set.title = baseName(path);
        set.label = path;
        return set;
    }

    public static void writeSnapshot(String path, int tag, boolean integrated, Object state,
            EditCallback callback) {
        DataOutputStream out = FileResources.openOutput(path, false);
        if (out == null) {
            throw new RuntimeException("ERROR: Unable to write '" + path + "'!");
        }
        try {
            out.writeInt(tag);
            out.writeBoolean(integrated);
            SnapshotCodec.write(out, state, new SnapshotCodec.Written());
            out.close();
            if (callback != null) {
                callback.onEdit();
            }
        } catch (IOException e) {
            closeQuietly(out);
            throw new RuntimeException("ERROR: Unable to write '" + path + "'!", e);
        }
    }

    private static void closeQuietly(DataOutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads a project or scene into patterns made by the app's engine, so that every pattern comes
     * back as the kind its track plays. A file of another kind, or a damaged one, is an error.
     */
    public static SnapshotState readSnapshot(String path, int tag, EditCallback callback) {
        SnapshotState state = (SnapshotState) readFile(path, tag, blankSnapshot((AbstractSequencer) AppContext.engine),
                callback);
        state.path = path;
        state.name = baseName(path);
        return state;
    }

    /** Reads the file into target, which it gives back. */
    public static Object readFile(String path, int tag, Object target, EditCallback callback) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
            if (in.readInt() != tag) {
                throw new IOException("not a file of this kind");
            }
            in.readBoolean();
            if (SnapshotCodec.read(in, target.getClass(), target) != target) {
                throw new IOException("nothing in it");
            }
            if (callback != null) {
                callback.onEdit();
            }
            return target;
        } catch (IOException | RuntimeException e) {
            throw new RuntimeException("ERROR: Unable to read '" + path + "': damaged file!", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** A snapshot shaped like engine's, holding new patterns of each track's kind. */
    public static SnapshotState blankSnapshot(AbstractSequencer engine) {
        SnapshotState state = new SnapshotState();
        state.main = blankSlot(engine.masterTrack);
        state.leftSlots = new SnapshotState.Slot[engine.instrumentTracks.length];
        for (int i = 0; i < state.leftSlots.length; i++) {
            state.leftSlots[i] = blankSlot(engine.instrumentTracks[i]);
        }
        state.rightSlots = new SnapshotState.Slot[engine.audioTracks.length];
        for (int i = 0; i < state.rightSlots.length; i++) {
            state.rightSlots[i] = blankSlot(engine.audioTracks[i]);
        }
        state.footer = blankSlot(engine.envelopeTrack);
        state.header = blankSlot(engine.controlTrack);
        return state;
    }

    public static SnapshotState.Slot blankSlot(Sequencer track) {
        SnapshotState.Slot slot = new SnapshotState.Slot();
        slot.values = new CopySource[track.getPatterns().length];
        for (int i = 0; i < slot.values.length; i++) {
            slot.values[i] = track.createPattern();
        }
        slot.target = new PatternCache();
        return slot;
    }

    /** Writes the MIDI settings (their text, as Limits.loadMidiSettings reads it) under name. */
    public static void writeMidiSettings(String settings, String name) {
        String path = filePath(name, 18);
        DataOutputStream out = FileResources.openOutput(path, false);
        try {
            out.write(settings.getBytes(StandardCharsets.UTF_8));
            out.close();
        } catch (Exception e) {
            closeQuietly(out);
            throw new RuntimeException("ERROR: Unable to write '" + path + "'!", e);
        }
    }

    // SoundSetController's pattern, pattern set and synth preset files. A pattern file
    // (types 0, 6, 7) holds a TrackSet: the settings of every track with one pattern slot of every
    // track (its sceneData); a pattern set file (type 1) every pattern slot of every track, like a
    // project; a synth preset file (types 3, 11, 15) the sound of an audio track with the envelope
    // and LFO values it takes along (a LoadedPreset). They are written and read like the others.
    public static final int PATTERN_TAG = 0x50544E31, PATTERN_SET_TAG = 0x50535431, PRESET_TAG = 0x53595031;

    public static TrackSet readPreset(String path, EditCallback callback) {
        TrackSet set = new TrackSet(0, 0, 0, 0);
        set.sceneData = blankSnapshot(AppContext.engine);
        readFile(path, PATTERN_TAG, set, callback);
        set.channelData = set.sceneData.rightSlots;
        set.title = baseName(path);
        set.label = path;
        return set;
    }

    public static LoadedBundle readSample(String path, EditCallback callback) {
        LoadedBundle bundle = new LoadedBundle();
        bundle.state = readSnapshot(path, PATTERN_SET_TAG, callback);
        bundle.name = baseName(path);
        bundle.path = path;
        return bundle;
    }

    /** Writes a synth preset; an autosave gets the backup extension. */
    public static void savePreset(LoadedPreset preset, String fileName, boolean isAutoSave, EditCallback callback) {
        String path = fileName.indexOf('/') >= 0 ? fileName : join(folderPath(3), fileName + extension(3, isAutoSave));
        preset.data.name = baseName(path);
        preset.data.path = path;
        if (!isAutoSave && preset.params != null) {
            // the sound is named after the file it is saved as
            preset.params.name = preset.data.name;
        }
        writeSnapshot(path, PRESET_TAG, isAutoSave, preset, callback);
    }

    /**
     * Reads a synth preset into the sound of a new audio track pattern. modifyOnDemand and
     * notifyUser say how a preset of an older layout is taken: ours has one layout only.
     */
    public static LoadedPreset loadPreset(String path, boolean modifyOnDemand, boolean notifyUser, EditCallback callback) {
        LoadedPreset preset = new LoadedPreset();
        preset.params = ((ChannelDevice) AppContext.engine.audioTracks[0].createPattern()).params;
        readFile(path, PRESET_TAG, preset, callback);
        preset.data.name = baseName(path);
        preset.data.path = path;
        preset.params.name = preset.data.name;
        return preset;
    }

    /** An init preset (folder type 15) that cannot be read gives the init sound of fallback. */
    public static LoadedPreset loadWithFallback(String path, String fallback, boolean modifyOnDemand, boolean notifyUser,
            EditCallback callback) {
        try {
            return loadPreset(path, modifyOnDemand, notifyUser, callback);
        } catch (RuntimeException e) {
            return loadPreset(fallback, modifyOnDemand, notifyUser, callback);
        }
    }
}
