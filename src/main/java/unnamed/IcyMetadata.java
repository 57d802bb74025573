package unnamed;

/**
 * One metadata block of an ICY stream, such as StreamTitle='...';
 */
public class IcyMetadata {
    public final IcyEntry entry;

    public IcyMetadata(IcyEntry entry) {
        this.entry = entry;
    }

    public IcyEntry getEntry() {
        return entry;
    }
}
