package unnamed;

/**
 * A point of the arrangement: a pattern index and a position in song units. A TimeRangeResult is
 * a clip, from its start point to its end point.
 */
public class TimeRange {
    public int pattern;
    public double time;

    public TimeRange(int pattern, double time) {
        this.pattern = pattern;
        this.time = time;
    }

    /**
     * A clip of pattern from start to end; an end of -1 stays open until it is closed.
     */
    public static TimeRangeResult create(int pattern, double start, double end) {
        return new TimeRangeResult(new TimeRange(pattern, start), new TimeRange(pattern, end));
    }

    public static class TimeRangeResult {
        public final TimeRange start;
        public final TimeRange end;

        public TimeRangeResult(TimeRange start, TimeRange end) {
            this.start = start;
            this.end = end;
        }
    }
}
