package unnamed;

/**
 * A stretch of time in whole samples and the nanoseconds those samples last.
 */
public class TimeSlice {
    public int samples;
    public long nanos;
}
