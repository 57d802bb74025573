package unnamed;

/**
 * Which settings copyPatternSettings hands from one pattern to the other tracks: the swing data, the
 * step flags, the rate, the width and the bar count.
 */
public class CopyOptions2 {
    public final boolean trackData;
    public final boolean flags;
    public final boolean beatUnit;
    public final boolean resolution;
    public final boolean length;

    public CopyOptions2(boolean trackData, boolean flags, boolean beatUnit, boolean resolution, boolean length) {
        this.trackData = trackData;
        this.flags = flags;
        this.beatUnit = beatUnit;
        this.resolution = resolution;
        this.length = length;
    }
}
