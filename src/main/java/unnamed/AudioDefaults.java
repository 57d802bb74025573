package unnamed;

/**
 * The app's audio objects: the host that renders, its adapter, the mixer graph exports select
 * tracks in, and the file access.
 */
public class AudioDefaults {
    public static SourceHost host;
    public static GprdHostAdapter adapter;
    public static Audio exporter = new Audio();
    public static FileResources files;
}
