package unnamed;

/**
 * A folder of the app's storage cannot be made or used.
 */
public class StorageException extends RuntimeException {
    public StorageException(String message) {
        super(message);
    }
}
