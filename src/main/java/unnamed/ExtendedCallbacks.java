/*
 * Marker interface that adds no members to BaseInterface.
 */
package unnamed;

public interface ExtendedCallbacks extends BaseInterface {
}
