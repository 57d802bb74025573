package unnamed;

import com.jalvilix.android.common.view.CustomButton;

/**
 * The master page's scene row: the scene selector and the snapshot button.
 */
public class EditorHolder extends CounterListener {
    public CustomButton snapshotButton;

    public EditorHolder(int slotCount) {
        super(slotCount);
    }
}
