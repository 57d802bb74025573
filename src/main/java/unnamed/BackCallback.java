package unnamed;

/**
 * A back-press handler registered with the activity's back-press registry; the latest enabled one
 * gets the press.
 */
public abstract class BackCallback {
    public boolean enabled;

    public BackCallback(boolean enabled) {
        this.enabled = enabled;
    }

    public abstract void handleOnBackPressed();
}
