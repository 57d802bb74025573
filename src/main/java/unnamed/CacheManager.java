package unnamed;

/**
 * Edits the song arrangement of tracks: places a pattern's clip on a track's PatternCache, or
 * clears a span of it.
 */
public class CacheManager {
    public static final CacheManager instance = new CacheManager();

    /** Pattern patternIndex plays from start to end; it replaces what the track had there. */
    public void register(PatternCache cache, int patternIndex, double start, double end) {
        cache.add(TimeRange.create(patternIndex, start, end));
        cache.close();
    }

    /** The track plays nothing from start to end; clips reaching into the span are cut at it. */
    public void release(PatternCache cache, double start, double end) {
        register(cache, -1, start, end);
        TimeRange.TimeRangeResult gap = cache.clipAt(start);
        cache.clips.remove(gap);
    }
}
