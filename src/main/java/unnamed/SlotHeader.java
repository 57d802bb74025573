package unnamed;

import android.widget.TextView;

/**
 * The title of the insert or send menu.
 */
public class SlotHeader {
    public TextView title;
}
