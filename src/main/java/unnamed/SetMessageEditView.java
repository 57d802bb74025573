package unnamed;

import android.content.Context;
import android.widget.EditText;

/**
 * The text field in which a sample's name is edited.
 */
public class SetMessageEditView extends EditText {
    public SetMessageEditView(Context context) {
        super(context);
    }
}
