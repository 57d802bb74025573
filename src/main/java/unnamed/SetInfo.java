package unnamed;

/**
 * A sample file as an instrument or a pattern holds it: the name it is shown under, the file's own
 * name with its extension, and the path it was loaded from.
 */
public class SetInfo {
    public String name;
    public String fileName;
    public String path;
    // sample loading (SoundSetController, SampleReader): the format code of the file's header
    // (SampleFormats.isSupported) and the audio once it has been read
    public int type;
    public SampleData audio;

    public SetInfo() {
    }

    public SetInfo(String path) {
        this.path = path;
        this.fileName = PresetStrings.fileName(path);
        this.name = PresetStrings.baseName(path);
    }

    public SetInfo(String name, String fileName, String path) {
        this.name = name;
        this.fileName = fileName;
        this.path = path;
    }
}
