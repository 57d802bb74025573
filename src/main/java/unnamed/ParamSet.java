package unnamed;

/**
 * One event block: the events due at its start and how many samples and nanoseconds it covers.
 */
public class ParamSet {
    public final EventList events;
    public int sampleCount;
    public long durationNanos;

    public ParamSet(EventList events) {
        this.events = events;
    }
}
