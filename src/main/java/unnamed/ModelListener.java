/*
 * Callback pair run when a ModelItem is added or removed.
 */
package unnamed;

public interface ModelListener {
    void onItemAdded(ModelItem item);

    void onItemRemoved(ModelItem item);
}
