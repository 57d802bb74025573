package unnamed;

/**
 * A menu of parameters in display order: row i shows labels[i] and stands for parameter ids[i].
 * The capacity is the number of rows the menu holds.
 */
public class OptionList {
    public final String[] labels;
    public final int[] ids;
    public int count;

    public OptionList(int capacity) {
        labels = new String[capacity];
        ids = new int[capacity];
    }

    public void add(int id, String label) {
        ids[count] = id;
        labels[count] = label;
        count++;
    }
}
