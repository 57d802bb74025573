package unnamed;

/**
 * Given a job's text result, such as the path of a file copied from a content URI.
 */
public interface StringCallback {
    void onResult(String result);
}
