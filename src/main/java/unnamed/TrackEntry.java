package unnamed;

/**
 * A clip of an arranger lane with the lane and the track it belongs to. Committing it puts the clip
 * on the lane and into the track's part of the song.
 */
public class TrackEntry {
    public final ClipLaneController clipLane;
    public final ClipView clip;
    public final Sequencer sequencer;
    /** an entry of the marked clips, made when its clip was marked */
    public final boolean marked;

    public TrackEntry(ClipLaneController clipLane, ClipView clip, Sequencer sequencer) {
        this(clipLane, clip, sequencer, false);
    }

    public TrackEntry(ClipLaneController clipLane, ClipView clip, Sequencer sequencer, boolean marked) {
        this.clipLane = clipLane;
        this.clip = clip;
        this.sequencer = sequencer;
        this.marked = marked;
    }

    /**
     * The clip joins its lane and the track plays its pattern from its start to its end.
     */
    public void commit() {
        if (clip.getParent() == null) {
            clipLane.clipContainer.addView(clip);
        }
        sequencer.patternCache.add(new TimeRange.TimeRangeResult(clip.start, clip.end));
        sequencer.patternCache.invalidate();
        clipLane.updateErrorStates();
    }

    /**
     * A new clip of the same pattern on the same lane, from start to end; not yet committed.
     */
    public TrackEntry createAt(double start, double end) {
        TimeRange.TimeRangeResult range = TimeRange.create(clip.start.pattern, start, end);
        return new TrackEntry(clipLane, clipLane.createClip(range.start, range.end), sequencer);
    }

    /**
     * A copy of the clip as it is now, kept apart from the lane until it is committed.
     */
    public TrackEntry copy() {
        return createAt(clip.start.time, clip.end.time);
    }

    public TrackEntry shift(double offset) {
        return createAt(clip.start.time + offset, clip.end.time + offset);
    }

    public TrackEntry split(double time, double end) {
        return createAt(time, end);
    }
}
