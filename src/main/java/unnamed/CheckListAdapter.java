package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Rows of texts for a list dialog. With a checkable row layout the list's choice mode shows the
 * check state of each row.
 */
public class CheckListAdapter extends ArrayAdapter<String> {
    public CheckListAdapter(Context context, int layoutId, int textId, String[] items) {
        super(context, layoutId, textId, items);
    }
}
