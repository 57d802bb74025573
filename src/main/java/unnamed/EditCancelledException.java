package unnamed;

/**
 * Thrown by a sample edit whose thread was interrupted; the edit leaves the sample as it was.
 */
public class EditCancelledException extends RuntimeException {
    public EditCancelledException() {
        super("Edit cancelled");
    }
}
