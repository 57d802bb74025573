package unnamed;

/**
 * Told each time one piece of a job is complete, such as each pattern a copy has written.
 */
public interface Callback {
    void onComplete();
}
