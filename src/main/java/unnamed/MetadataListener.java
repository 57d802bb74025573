package unnamed;

/**
 * Receives each metadata block read from a stream.
 */
public interface MetadataListener {
    void onMetadata(IcyMetadata metadata);
}
