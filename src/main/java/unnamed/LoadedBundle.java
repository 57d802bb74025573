package unnamed;

import java.util.ArrayList;

/**
 * What a pattern or pattern set import loads before it reaches the engine: a pattern set's
 * snapshot of every slot, or the pattern files bundled for one import, with the name and path of
 * the file they come from.
 */
public class LoadedBundle {
    public String name;
    public String path;
    /** the file was damaged and only a part of it could be used */
    public boolean rescued;
    /** a pattern set: every pattern slot of every track */
    public SnapshotState state;
    public final ArrayList<TrackSet> sets = new ArrayList<TrackSet>();

    public void addTrackSet(TrackSet set) {
        sets.add(set);
    }
}
