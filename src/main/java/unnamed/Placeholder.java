package unnamed;

/**
 * A shared marker object carrying one int.
 */
public final class Placeholder {
    public final int value;

    public Placeholder(int value) {
        this.value = value;
    }
}
