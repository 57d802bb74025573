package unnamed;

/**
 * The rows of a file browser listing: name, path and kind of each entry, filled in list order up to
 * the capacity given. Folders are added before files (see FileBrowserDialog.listEntries).
 */
public class FileEntries {
    public int count;
    public final String[] names;
    public final String[] paths;
    public final boolean[] folderFlags;
    public final boolean[] packedFlags;
    public final boolean[] loadedFlags;

    public FileEntries(int capacity) {
        names = new String[capacity];
        paths = new String[capacity];
        folderFlags = new boolean[capacity];
        packedFlags = new boolean[capacity];
        loadedFlags = new boolean[capacity];
    }

    public void addEntry(String name, String path, boolean isFolder) {
        addFileEntry(name, path, isFolder, false, false);
    }

    /**
     * packed marks a packed file, loaded one that is in use in the current song.
     */
    public void addFileEntry(String name, String path, boolean isFolder, boolean packed, boolean loaded) {
        names[count] = name;
        paths[count] = path;
        folderFlags[count] = isFolder;
        packedFlags[count] = packed;
        loadedFlags[count] = loaded;
        count++;
    }
}
