package unnamed;

import com.jalvilix.android.common.view.CustomButton;

/**
 * One effect slot of the insert or send menu: the button that shows the slot's effect and opens
 * the picker, and the slot's id and label.
 */
public class PadGroup {
    public CustomButton selector;
    public int slotId;
    public String label;

    /**
     * Shows "label: effect", or the label alone for an empty slot.
     */
    public void showEffect(String effect) {
        selector.setText(effect == null ? label : label + ": " + effect);
    }
}
