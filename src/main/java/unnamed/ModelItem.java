package unnamed;

/**
 * An item that a model adds and removes, reported to a ModelListener.
 */
public class ModelItem {
}
