package unnamed;

/**
 * A sample as a pattern refers to it: its file and the name it shows.
 */
public class SetInfo {
    public String path;
    public String name;
    public String fileName;

    public SetInfo() {
    }

    public SetInfo(String path) {
        this.path = path;
        this.fileName = PresetStrings.getFolderName(path);
        this.name = PresetStrings.baseName(path);
    }
}
