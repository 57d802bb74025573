/*
 * Builds a grid of custom buttons inside a parent screen's view: four group buttons with on and
 * off backgrounds, plus sixteen slot buttons with six state backgrounds each, all labelled from a
 * ButtonLabels record. The panel takes the parent's activity, view and owner, and forwards every
 * registerView call to the parent, so all its buttons land in the parent's registry.
 * createButtonGroup drives the work and calls createRadioButton once per slot. onDestroy drops the
 * parent link, after which registration is no longer possible.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import com.jalvilix.android.common.view.CustomButton;

public class ButtonGridPanel extends BaseScreen {
    /**
     * Target of every registerView call; set in the constructor and cleared in onDestroy.
     */
    public BaseScreen parentPanel;

    /**
     * Passes the parent's activity and a null second argument to the base, then overwrites view
     * and owner with the parent's, so this panel works on the same objects as its parent.
     */
    public ButtonGridPanel(BaseScreen parentPanel0) {
        super(parentPanel0.activity, null);
        this.view = parentPanel0.view;
        this.owner = parentPanel0.owner;
        this.parentPanel = parentPanel0;
    }

    /**
     * Configures one slot button found by id under mainView and returns a ButtonSlot holding it
     * with six backgrounds, one per display state; only the off background is applied here. The
     * view is registered both before and after configuration, each time through the parent.
     */
    public ButtonSlot createRadioButton(View mainView, int id, String label) {
        ButtonSlot buttonSlot = new ButtonSlot();
        registerView(mainView.findViewById(id));
        buttonSlot.button = (CustomButton) mainView.findViewById(id);
        buttonSlot.button.setPressedStateAware(false);
        buttonSlot.onDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_on_lc.9.png"), null);
        buttonSlot.offDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_off_lc.9.png"), null);
        buttonSlot.eopDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_pslot_eop_lc.9.png"), null);
        buttonSlot.eobDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_pslot_eob_lc.9.png"), null);
        buttonSlot.eobkpDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_pslot_eobkp_lc.9.png"), null);
        buttonSlot.disabledDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_disabled_lc.9.png"), null);
        buttonSlot.button.setBackground(buttonSlot.offDrawable);
        // Same text box width factor of 0.3 as the group buttons.
        buttonSlot.button.setCustomWidthTextBoxFactor(0.3f);
        buttonSlot.button.setText(label);
        registerView(buttonSlot.button);
        return buttonSlot;
    }

    /**
     * Wires the layout found by gridId: label1 to label4 go to the four group buttons and label5
     * to label20 to the sixteen slot buttons, e.g. slotButton1 gets label5 and lands in slots[0].
     * If an id is absent from the layout, findViewById returns null and the calls on that button
     * throw.
     */
    public ButtonGroup createButtonGroup(int gridId, ButtonLabels buttonLabels) {
        // Must match the sixteen createRadioButton calls below, which fill indices 0 to 15.
        int buttonCount = 16;
        ButtonGroup buttonGroup = new ButtonGroup();
        ButtonSlot[] buttonSlots = new ButtonSlot[buttonCount];
        View mainView = findView(gridId);
        // The four group buttons are registered here and again at the end of each setup block
        // below.
        registerView(mainView.findViewById(ResourceIds.groupButton1));
        registerView(mainView.findViewById(ResourceIds.groupButton2));
        registerView(mainView.findViewById(ResourceIds.groupButton3));
        registerView(mainView.findViewById(ResourceIds.groupButton4));
        buttonGroup.button1 = (CustomButton) mainView.findViewById(ResourceIds.groupButton1);
        buttonGroup.button1.setPressedStateAware(false);
        // Each group button gets its own off and on backgrounds, stored in numbered fields next to
        // the button, and starts in the off state.
        buttonGroup.offDrawable1 = DrawableUtil.combine(ButtonImages.load("rbutton_off.9.png"), null);
        buttonGroup.onDrawable1 = DrawableUtil.combine(ButtonImages.load("rbutton_on.9.png"), null);
        buttonGroup.button1.setBackground(buttonGroup.offDrawable1);
        buttonGroup.button1.setCustomWidthTextBoxFactor(0.3f);
        buttonGroup.button1.setText(buttonLabels.label1);
        registerView(buttonGroup.button1);
        buttonGroup.button2 = (CustomButton) mainView.findViewById(ResourceIds.groupButton2);
        buttonGroup.button2.setPressedStateAware(false);
        buttonGroup.offDrawable2 = DrawableUtil.combine(ButtonImages.load("rbutton_off.9.png"), null);
        buttonGroup.onDrawable2 = DrawableUtil.combine(ButtonImages.load("rbutton_on.9.png"), null);
        buttonGroup.button2.setBackground(buttonGroup.offDrawable2);
        buttonGroup.button2.setCustomWidthTextBoxFactor(0.3f);
        buttonGroup.button2.setText(buttonLabels.label2);
        registerView(buttonGroup.button2);
        buttonGroup.button3 = (CustomButton) mainView.findViewById(ResourceIds.groupButton3);
        buttonGroup.button3.setPressedStateAware(false);
        buttonGroup.offDrawable3 = DrawableUtil.combine(ButtonImages.load("rbutton_off.9.png"), null);
        buttonGroup.onDrawable3 = DrawableUtil.combine(ButtonImages.load("rbutton_on.9.png"), null);
        buttonGroup.button3.setBackground(buttonGroup.offDrawable3);
        buttonGroup.button3.setCustomWidthTextBoxFactor(0.3f);
        buttonGroup.button3.setText(buttonLabels.label3);
        registerView(buttonGroup.button3);
        buttonGroup.button4 = (CustomButton) mainView.findViewById(ResourceIds.groupButton4);
        buttonGroup.button4.setPressedStateAware(false);
        buttonGroup.offDrawable4 = DrawableUtil.combine(ButtonImages.load("rbutton_off.9.png"), null);
        buttonGroup.onDrawable4 = DrawableUtil.combine(ButtonImages.load("rbutton_on.9.png"), null);
        buttonGroup.button4.setBackground(buttonGroup.offDrawable4);
        buttonGroup.button4.setCustomWidthTextBoxFactor(0.3f);
        buttonGroup.button4.setText(buttonLabels.label4);
        registerView(buttonGroup.button4);
        // Slot index is one less than the resource number and four less than the label number:
        // slotButton16 gets label20 at index 15.
        buttonSlots[0] = createRadioButton(mainView, ResourceIds.slotButton1, buttonLabels.label5);
        buttonSlots[1] = createRadioButton(mainView, ResourceIds.slotButton2, buttonLabels.label6);
        buttonSlots[2] = createRadioButton(mainView, ResourceIds.slotButton3, buttonLabels.label7);
        buttonSlots[3] = createRadioButton(mainView, ResourceIds.slotButton4, buttonLabels.label8);
        buttonSlots[4] = createRadioButton(mainView, ResourceIds.slotButton5, buttonLabels.label9);
        buttonSlots[5] = createRadioButton(mainView, ResourceIds.slotButton6, buttonLabels.label10);
        buttonSlots[6] = createRadioButton(mainView, ResourceIds.slotButton7, buttonLabels.label11);
        buttonSlots[7] = createRadioButton(mainView, ResourceIds.slotButton8, buttonLabels.label12);
        buttonSlots[8] = createRadioButton(mainView, ResourceIds.slotButton9, buttonLabels.label13);
        buttonSlots[9] = createRadioButton(mainView, ResourceIds.slotButton10, buttonLabels.label14);
        buttonSlots[10] = createRadioButton(mainView, ResourceIds.slotButton11, buttonLabels.label15);
        buttonSlots[11] = createRadioButton(mainView, ResourceIds.slotButton12, buttonLabels.label16);
        buttonSlots[12] = createRadioButton(mainView, ResourceIds.slotButton13, buttonLabels.label17);
        buttonSlots[13] = createRadioButton(mainView, ResourceIds.slotButton14, buttonLabels.label18);
        buttonSlots[14] = createRadioButton(mainView, ResourceIds.slotButton15, buttonLabels.label19);
        buttonSlots[15] = createRadioButton(mainView, ResourceIds.slotButton16, buttonLabels.label20);
        // The array is attached last, so the returned group always has all sixteen entries set.
        buttonGroup.slots = buttonSlots;
        return buttonGroup;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, any registerView call fails with a NullPointerException, since registration
        // goes through parentPanel.
        parentPanel = null;
    }

    @Override
    public void attachToGroup(ViewGroup rootView) {
        // Adds no behaviour beyond the base implementation.
        super.attachToGroup(rootView);
    }

    @Override
    public void registerView(View v) {
        // Registration is delegated rather than kept locally, so the parent holds every view this
        // panel wires up.
        parentPanel.registerView(v);
    }

    /**
     * Plain holder for the twenty button texts; label1 to label4 title the group buttons and
     * label5 to label20 the slot buttons, whatever order the fields are declared in.
     */
    public static class ButtonLabels {
        public String label1;
        public String label10;
        public String label11;
        public String label12;
        public String label13;
        public String label14;
        public String label15;
        public String label16;
        public String label17;
        public String label18;
        public String label19;
        public String label2;
        public String label20;
        public String label3;
        public String label4;
        public String label5;
        public String label6;
        public String label7;
        public String label8;
        public String label9;

    }
}
