package unnamed;

import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvilix.android.common.view.CustomButton;

import java.util.ArrayList;

/**
 * The insert and send menus: the channel dialog with one effect slot per pad.
 */
public class PatternPanel extends EffectPanel {
    /** The labels of the pads of the menu being built, by their position */
    public final ArrayList<String> slotNames = new ArrayList<>();

    public PatternPanel(ControlPanelBase panel) {
        super(panel);
    }

    /**
     * Puts a pad into the container with the given id. The first pad of a menu starts a new list
     * of names.
     */
    public PadGroup addSlot(ViewGroup content, int containerId, String label, int slotId, int index, int kind) {
        ViewGroup container = (ViewGroup) content.findViewById(containerId);
        if (container.getChildCount() == 0 && containerId == ResourceIds.dialogSlot1) {
            slotNames.clear();
        }
        PadGroup pad = new PadGroup();
        pad.slotId = slotId;
        pad.label = label;
        pad.selector = new CustomButton(content.getContext(), null);
        pad.selector.setText(label);
        container.addView(pad.selector);
        slotNames.add(label);
        return pad;
    }

    public SlotHeader createHeader(ViewGroup content, int index) {
        SlotHeader header = new SlotHeader();
        header.title = (TextView) content.findViewById(ViewIds.headerLabel);
        return header;
    }

    public String slotName(int position) {
        return slotNames.get(position);
    }
}
