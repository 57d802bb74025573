package unnamed;

/**
 * Told once for every unit of work a long job gets through, to drive a progress display.
 */
public interface EditCallback {
    void onEdit();
}
