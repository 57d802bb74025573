package unnamed;

/**
 * Told which item the user picked from a list, such as a pattern or scene slot.
 */
public interface ItemPicker {
    void onPicked(int index);
}
