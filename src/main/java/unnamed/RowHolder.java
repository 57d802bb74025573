package unnamed;

import android.widget.TextView;

/**
 * The text views of one list row, kept in the row's tag so a recycled row is not looked up again:
 * a name and value row, or a title and detail row.
 */
public class RowHolder {
    public TextView name;
    public TextView value;
    public TextView title;
    public TextView detail;
}
