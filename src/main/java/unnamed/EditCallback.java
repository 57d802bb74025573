package unnamed;

/**
 * Told once for every unit of work a long job gets through, to drive a progress display.
 */
public interface EditCallback {
    void onEdit();

    // sample loading, editing and saving (SoundSetController): how far the current unit has got, 0 to 100
    void onProgress(int value);
}
