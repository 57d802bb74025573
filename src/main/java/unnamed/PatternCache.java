package unnamed;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A track's part of the song: clips of its patterns from a start to an end position, in song units.
 * In song mode it starts, moves and stops the track so it plays the clip under the playhead.
 */
public class PatternCache {
    public static final double EPSILON = 1e-5;
    public ArrayList<TimeRange.TimeRangeResult> clips = new ArrayList<>();

    public void add(TimeRange.TimeRangeResult clip) {
        clips.add(clip);
    }

    /**
     * Ends a recording pass: clips added later win over the parts of earlier ones they cover, and
     * the clips are put in order of their start.
     */
    public void close() {
        ArrayList<TimeRange.TimeRangeResult> result = new ArrayList<>();
        for (TimeRange.TimeRangeResult clip : clips) {
            double start = clip.start.time;
            double end = clip.end.time;
            ArrayList<TimeRange.TimeRangeResult> kept = new ArrayList<>();
            for (TimeRange.TimeRangeResult other : result) {
                if (other.end.time <= start || other.start.time >= end) {
                    kept.add(other);
                    continue;
                }
                if (other.start.time < start) {
                    kept.add(TimeRange.create(other.start.pattern, other.start.time, start));
                }
                if (other.end.time > end) {
                    kept.add(TimeRange.create(other.start.pattern, end, other.end.time));
                }
            }
            kept.add(clip);
            result = kept;
        }
        result.sort(Comparator.comparingDouble(clip -> clip.start.time));
        clips = result;
    }

    public void clear() {
        clips.clear();
    }

    public void setTarget(PatternCache other) {
        clips = new ArrayList<>(other.clips);
    }

    public double getLength() {
        double length = 0.0;
        for (TimeRange.TimeRangeResult clip : clips) {
            length = Math.max(length, clip.end.time);
        }
        return length;
    }

    public TimeRange.TimeRangeResult clipAt(double position) {
        for (TimeRange.TimeRangeResult clip : clips) {
            if (clip.start.time <= position + EPSILON && position + EPSILON < clip.end.time) {
                return clip;
            }
        }
        return null;
    }

    public void start(Sequencer track, double position, boolean restart) {
        place(track, position, true);
    }

    public void seek(Sequencer track, double position) {
        place(track, position, track.playing);
    }

    /**
     * At a step start: a clip starting here starts its pattern from the top, and a track whose clip
     * ended stops. Returns whether any clip still ends after position.
     */
    public boolean advance(Sequencer track, double position) {
        TimeRange.TimeRangeResult clip = clipAt(position);
        if (clip != null && Math.abs(clip.start.time - position) < EPSILON) {
            place(track, position, true);
        } else if (clip == null && track.playing) {
            track.playFrom(true, position, false);
        }
        return getLength() > position + EPSILON;
    }

    /**
     * Puts the track on the clip under position, at the same time into the clip: with 4 units per
     * 2e9 ns bar, 1.0 into a clip is 5e8 ns into its pattern, wrapped by the pattern length. Without
     * a clip there a playing track stops.
     */
    public void place(Sequencer track, double position, boolean play) {
        TimeRange.TimeRangeResult clip = clipAt(position);
        if (clip == null) {
            if (track.playing) {
                track.playFrom(true, position, false);
            }
            return;
        }
        if (track.getActivePatternIndex() != clip.start.pattern) {
            track.activatePattern(clip.start.pattern, 0, 0);
        }
        AbstractSequencer host = track.host;
        long nanos = (long) ((position - clip.start.time) * host.barNanos / host.barLength);
        long total = track.loopLength * track.getPatternSteps();
        track.position = nanos % total;
        track.stepPosition = (int) (track.position / track.loopLength);
        if (play && !track.playing) {
            track.prepareStart(true);
        }
    }

    // Arranger lanes (ClipLaneController, TimelineManager, TrackEntry): a lane's clips hold the same
    // start and end points as the clips here, so moving one on screen moves it here.

    /**
     * Puts the clips back in order of their start after one was moved.
     */
    public void invalidate() {
        clips.sort(Comparator.comparingDouble(clip -> clip.start.time));
    }

    /**
     * Drops the clip from start to end.
     */
    public void release(TimeRange start, TimeRange end) {
        for (int i = 0; i < clips.size(); i++) {
            if (clips.get(i).start == start && clips.get(i).end == end) {
                clips.remove(i);
                return;
            }
        }
    }
}
