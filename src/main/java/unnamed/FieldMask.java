/*
 * Ten switches for the parts of a track set; the empty constructor leaves all of them false.
 */
package unnamed;

/**
 * Which parts of a TrackSet SnapshotSync writes into the patterns.
 */
public class FieldMask {
    public boolean trackPitch;
    public boolean trackParams;
    public boolean trackMode;
    public boolean trackLevel;
    public boolean channelParams;
    public boolean channelMode;
    public boolean channelLevel;
    public boolean envelope;
    public boolean lfo;
    public boolean trackFlags;

    public FieldMask() {
    }

    /**
     * Sets all ten switches to one value; for example, new FieldMask(true) selects every part.
     */
    public FieldMask(boolean all) {
        trackPitch = trackParams = trackMode = trackLevel = all;
        channelParams = channelMode = channelLevel = all;
        envelope = lfo = trackFlags = all;
    }
}
