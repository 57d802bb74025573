package unnamed;

/**
 * Common supertype of the host callback interfaces.
 */
public interface BaseInterface {
}
