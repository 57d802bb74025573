package unnamed;

/**
 * A sample file as an instrument holds it: the name it is shown under, the file's own name with
 * its extension, and the path it was loaded from.
 */
public class SetInfo {
    public String name;
    public String fileName;
    public String path;

    public SetInfo(String name, String fileName, String path) {
        this.name = name;
        this.fileName = fileName;
        this.path = path;
    }
}
