/*
 * Builds and styles the controls of a three-band (low, mid, high) mixer panel and shows that
 * content in a Dialog. createLabels maps parameter ids to band labels, using one of three id
 * ranges chosen by mode. buildRows, buildSoloRow and styleControls look up child views of a
 * content ViewGroup by id, then give them backgrounds, texts and colors; every seek bar goes
 * through setupSeekBar. showDialog records the new dialog in this.dialog and
 * ViewUtil.activeDialog, and its dismiss listener reports the index and clears the field. While a
 * dialog is open, handleBackPressed returns true and onPause dismisses it.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvilix.android.common.seekbar.VerticalProgressBar;
import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicSolidTextView;
import com.jalvilix.android.common.view.ReleaseAwareButton;

public class EffectPanel extends BaseView {
    /**
     * Set by showDialog. The dismiss listener resets it to null only if it still holds the dialog
     * being dismissed, so it is non-null only while the latest dialog is open.
     */
    public Dialog dialog;
    /**
     * The panel given to the constructor; onDestroy drops this reference after the superclass
     * teardown.
     */
    public BaseView parentPanel;

    /**
     * Shares view and owner with the given panel, so its events go where the parent's go.
     */
    public EffectPanel(BaseView panel) {
        super(panel.owner, null);
        this.dialog = null;
        this.view = panel.view;
        this.owner = panel.owner;
        this.parentPanel = panel;
    }

    /**
     * Static bridge used from the anonymous dismiss listener in showDialog to reach the panel's
     * recycleView.
     */
    public static void hideView(EffectPanel panel, View view) {
        panel.recycleView(view);
    }

    /**
     * Every mode yields the same ten labels in the same order; only the ids differ. Mode 0 uses 17
     * to 26, mode 1 uses 42 to 51, and any other mode uses 2 to 11. For example, createLabels(1)
     * maps 42 to "Low Freq" and 51 to "Out".
     */
    public static OptionList createLabels(int mode) {
        OptionList labels = new OptionList(10);
        if (mode == 0) {
            labels.add(17, "Low Freq");
            labels.add(18, "Low Q");
            labels.add(19, "Low Gain");
            labels.add(20, "Mid Freq");
            labels.add(21, "Mid Q");
            labels.add(22, "Mid Gain");
            labels.add(23, "High Freq");
            labels.add(24, "High Q");
            labels.add(25, "High Gain");
            labels.add(26, "Out");
        } else if (mode != 1) {
            labels.add(2, "Low Freq");
            labels.add(3, "Low Q");
            labels.add(4, "Low Gain");
            labels.add(5, "Mid Freq");
            labels.add(6, "Mid Q");
            labels.add(7, "Mid Gain");
            labels.add(8, "High Freq");
            labels.add(9, "High Q");
            labels.add(10, "High Gain");
            labels.add(11, "Out");
        } else {
            labels.add(42, "Low Freq");
            labels.add(43, "Low Q");
            labels.add(44, "Low Gain");
            labels.add(45, "Mid Freq");
            labels.add(46, "Mid Q");
            labels.add(47, "Mid Gain");
            labels.add(48, "High Freq");
            labels.add(49, "High Q");
            labels.add(50, "High Gain");
            labels.add(51, "Out");
        }
        return labels;
    }

    /**
     * Scale passed to DialogBuilder in showDialog and used by getSizeFactor: 0.9405 on tablets,
     * 0.855 otherwise.
     */
    public static float getScale() {
        return DeviceInfo.isTablet() ? 0.9405f : 0.855f;
    }

    /**
     * 0.525 is the same constant that showDialog passes to DialogBuilder. Worked: a non-tablet
     * gives 0.61325 / (0.855 × 0.525) = 0.61325 / 0.448875 ≈ 1.366, and a tablet gives 0.61325 /
     * 0.4937625 ≈ 1.242.
     */
    public static float getSizeFactor() {
        return 0.61325f / (getScale() * 0.525f);
    }

    /**
     * The callback receives index only when the dialog is dismissed, whether by the close button,
     * by onPause or by any other dismiss.
     */
    public void showDialog(final ViewGroup content, final int index, final EffectPanel.IndexCallback callback) {
        int theme = DialogBuilder.themeFor(this.screenMode);
        // If the superclass handles back or a dialog is already open, onPause runs first and
        // dismisses the earlier dialog before the new one replaces this.dialog.
        if (handleBackPressed()) {
            onPause();
        }
        // The theme comes from screenMode, and the size from getScale() and 0.525, the constant
        // also used in getSizeFactor.
        final Dialog dialog = new DialogBuilder(this.owner, getScale(), 0.525f, theme, false).setView(content).create();
        this.dialog = dialog;
        ViewUtil.activeDialog = dialog;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                callback.onIndexChanged(index);
                // Only for index 0 and 1 is the play-sound view passed to recycleView on close.
                if (index == 0 || index == 1) {
                    EffectPanel.hideView(EffectPanel.this, content.findViewById(ViewIds.playSoundButton));
                }

                EffectPanel.this.releaseDialog(dialog);
                // An older dialog can finish dismissing after a newer showDialog has stored its
                // own dialog. This check keeps that newer reference from being cleared.
                if (EffectPanel.this.dialog == dialog) {
                    EffectPanel.this.dialog = null;
                }
            }
        });
        // The close button only calls dismiss, so closing always goes through the dismiss listener
        // above.
        content.findViewById(ViewIds.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.parentPanel = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing runs the dismiss listener, which calls the callback and resets this.dialog.
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }

    @Override
    public void attachToGroup(ViewGroup container) {
        super.attachToGroup(container);
    }

    @Override
    public boolean handleBackPressed() {
        // Reports an open dialog as handled back input, but does not dismiss it; showDialog relies
        // on this to decide whether to pause first.
        return super.handleBackPressed() ? true : this.dialog != null;
    }

    /**
     * Mode 0 names id through instrumentName, mode 1 through audioName, and any other mode uses a
     * fixed string resource. The result is "name: channel". styleControls passes the header string
     * as channel.
     */
    public String buildLabel(int id, int mode, String channel) {
        Resources res = this.getResources();
        String name;
        switch (mode) {
            case 0:
                name = NoteNameFormatter.instrumentName(id);
                break;
            case 1:
                name = NoteNameFormatter.audioName(id);
                break;
            default:
                name = res.getString(StringIds.otherLabel);
        }

        return name + ": " + channel;
    }

    /**
     * Child views are looked up inside view, but each seek bar is attached to the outer container.
     * Modes 0 and 2 style the solo button the same way, and mode 1 hides it. Any other mode leaves
     * the solo button as the layout defines it, and both solo labels stay unassigned.
     */
    public final RowData buildChannelRow(View view, int mode, int titleRes, boolean muteLayoutVariant, ViewGroup container) {
        Resources res = this.getResources();
        RowData row = new RowData();
        // The row title text comes from titleRes and is styled by styleText.
        TextView group = (DynamicSolidTextView)view.findViewById(ViewIds.rowTitle);
        group.setText(this.getResources().getString(titleRes));
        styleText(group);
        row.nameView = (DynamicSolidTextView)view.findViewById(ViewIds.nameText);
        row.valueView = (DynamicSolidTextView)view.findViewById(ViewIds.valueText);
        row.unitView = (DynamicSolidTextView)view.findViewById(ViewIds.unitText);
        row.volumeBar = (VerticalSeekBar)view.findViewById(ViewIds.volumeSeekBar);
        this.setupSeekBar(row.volumeBar, container);
        row.panBar = (VerticalSeekBar)view.findViewById(ViewIds.panSeekBar);
        this.setupSeekBar(row.panBar, container);
        row.sendBar = (VerticalSeekBar)view.findViewById(ViewIds.sendSeekBar);
        this.setupSeekBar(row.sendBar, container);
        row.muteToggle = (CustomToggleButton)view.findViewById(ViewIds.muteToggle);
        row.muteToggle.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", true), null));
        row.muteToggle.setToggleTexts(res.getString(StringIds.toggleOnText), res.getString(StringIds.toggleOffText));
        row.soloButton = (CustomButton)view.findViewById(ViewIds.soloButton);
        switch (mode) {
            case 0:
                row.soloButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false), null));
                row.soloOnLabel = res.getString(StringIds.soloOnText);
                row.soloOffLabel = res.getString(StringIds.soloOffText);
                break;
            case 1:
                // INVISIBLE: the button still occupies layout space. soloOnLabel and
                // soloOffLabel stay null for this row.
                row.soloButton.setVisibility(View.INVISIBLE);
                break;
            case 2:
                row.soloButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false), null));
                row.soloOnLabel = res.getString(StringIds.soloOnText);
                row.soloOffLabel = res.getString(StringIds.soloOffText);
        }

        return row;
    }

    /**
     * A channel of -1 marks a column with no channel. The play and solo controls are GONE and
     * channelControls is INVISIBLE, so it keeps its space. playButton and soloToggle are then
     * never assigned here.
     */
    public ColumnData buildSoloRow(ViewGroup container, int channel) {
        Resources res = this.getResources();
        ColumnData column = new ColumnData();
        column.titleView = (DynamicSolidTextView)container.findViewById(ViewIds.titleText);
        column.labelToggle = (CustomToggleButton)container.findViewById(ViewIds.labelToggle);
        column.labelToggle.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", true), null));
        column.labelToggle.setMaxLines(2);
        column.labelToggle.setText(res.getString(StringIds.labelToggleText));
        column.volumeBar = (VerticalSeekBar)container.findViewById(ViewIds.columnSeekBar);
        this.setupSeekBar(column.volumeBar, container);
        column.meterBar = (VerticalProgressBar)container.findViewById(ViewIds.meterBar);
        this.styleLevelBar(column.meterBar, false);
        // Both meter frames get the same margin on all four sides, taken once from
        // ButtonImages.margin().
        int meterOffset = ButtonImages.margin();
        View meter = container.findViewById(ViewIds.firstMeterFrame);
        ViewGroup.MarginLayoutParams meterMargins = (ViewGroup.MarginLayoutParams)meter.getLayoutParams();
        meterMargins.setMargins(meterOffset, meterOffset, meterOffset, meterOffset);
        meter.setLayoutParams(meterMargins);
        meter = container.findViewById(ViewIds.secondMeterFrame);
        ViewGroup.MarginLayoutParams meterMargins2 = (ViewGroup.MarginLayoutParams)meter.getLayoutParams();
        meterMargins2.setMargins(meterOffset, meterOffset, meterOffset, meterOffset);
        meter.setLayoutParams(meterMargins2);
        if (channel == -1) {
            container.findViewById(ViewIds.playSoundButton).setVisibility(View.GONE);
            container.findViewById(ViewIds.soloToggle).setVisibility(View.GONE);
            container.findViewById(ViewIds.channelControls).setVisibility(View.INVISIBLE);
        } else {
            column.playButton = (ReleaseAwareButton)container.findViewById(ViewIds.playSoundButton);
            column.playButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_playsound.9.png", "rbutton_off.9.png", false), null));
            column.playButton.setText(res.getString(StringIds.playSoundText));
            column.playButton.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.disabledTextColors[2]);
            // Only the play button is passed to registerView. The dismiss listener in showDialog
            // later passes the playSoundButton to recycleView when index is 0 or 1.
            this.registerView(column.playButton);
            column.soloToggle = (CustomToggleButton)container.findViewById(ViewIds.soloToggle);
            column.soloToggle.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_solo.9.png", "rbutton_off.9.png", true), null));
            column.soloToggle.setText(res.getString(StringIds.soloText));
            column.soloToggle.setToggleTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.disabledTextColors[2]);
        }

        // Stored even when it is -1, so later code can tell a column with no channel.
        column.channel = channel;
        return column;
    }

    /**
     * Exactly three rows in fixed order, with modes 0, 1 and 2 and their matching titles. The
     * second row, mode 1, is the one whose solo button is hidden.
     */
    public RowData[] buildRows(ViewGroup container) {
        RowData[] rows = new RowData[]{this.buildChannelRow(container.findViewById(ViewIds.firstRow), 0, StringIds.firstRowTitle, false, container), this.buildChannelRow(container.findViewById(ViewIds.secondRow), 1, StringIds.secondRowTitle, true, container), this.buildChannelRow(container.findViewById(ViewIds.thirdRow), 2, StringIds.thirdRowTitle, false, container)};
        return rows;
    }

    /**
     * id and mode only shape the header text through buildLabel, and mode also decides whether the
     * action button is shown.
     */
    public void styleControls(ViewGroup container, int id, int mode) {
        Resources res = this.getResources();
        container.setBackground(PanelDrawables.createBackground());
        Drawable content = ButtonImages.load("ctrl_frame.9.png", !ButtonImages.compactMode);
        container.findViewById(ViewIds.controlFrame).setBackground(content);
        // One toPixels(1.0F) is added to spacing. The value fills the second and fourth padding
        // arguments; the others stay 0.
        float padding = spacing + DialogListeners.toPixels(1.0F);
        DialogListeners.setPadding(container.findViewById(ViewIds.firstPaddedArea), 0.0F, padding, 0.0F, padding);
        DialogListeners.setPadding(container.findViewById(ViewIds.secondPaddedArea), 0.0F, padding, 0.0F, padding);
        DialogListeners.setPadding(container.findViewById(ViewIds.thirdPaddedArea), 0.0F, padding, 0.0F, padding);
        DynamicSolidTextView label = (DynamicSolidTextView)container.findViewById(ViewIds.headerLabel);
        label.setText(this.buildLabel(id, mode, res.getString(StringIds.headerText)));
        label.setTypeface(AppFlags.typeface, AppFlags.typefaceStyle);
        CustomButton expand = (CustomButton)container.findViewById(ViewIds.expandButton);
        expand.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false), null));
        expand.setText(res.getString(StringIds.expandText));
        expand.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.disabledTextColors[2]);
        container.findViewById(ViewIds.closeButton).setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false), DrawableUtil.icon(2, "rbutton_synthland_tclose.png", false)));
        CustomButton action = (CustomButton)container.findViewById(ViewIds.actionButton);
        action.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false), null));
        action.setText(res.getString(StringIds.actionText));
        action.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.disabledTextColors[2]);
        // Only mode 0, mode 1, or mode 2 with Features.isAvailable() sets the action button
        // VISIBLE. Otherwise its visibility is left as the layout defines it.
        if (mode == 0 || mode == 1 || (mode == 2 && Features.isAvailable())) {
            action.setVisibility(View.VISIBLE);
        }

        // Uses a single image rather than a two-state pair. Its disabled text color is set to the
        // normal textColors[2], so it is turned off with setEnabled(false) while its text keeps
        // the normal color.
        CustomButton disabled = (CustomButton)container.findViewById(ViewIds.disabledButton);
        disabled.setBackground(DrawableUtil.combine(ButtonImages.load("rbutton_on.9.png"), null));
        disabled.setText(res.getString(StringIds.disabledText));
        disabled.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.textColors[2]);
        disabled.setEnabled(false);
        CustomButton ok = (CustomButton)container.findViewById(ViewIds.okButton);
        ok.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false), null));
        ok.setText(res.getString(StringIds.okText));
        ok.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.disabledTextColors[2]);
    }

    /**
     * All seek bars here start from styleSeekBar(seekBar), then get the container, the
     * size factor from getSizeFactor and this panel's step count.
     */
    public void setupSeekBar(VerticalSeekBar seekBar, ViewGroup container) {
        this.styleSeekBar(seekBar);
        seekBar.attach(container, getSizeFactor(), this.getSteps(), 0);
    }

    /**
     * How many times as thick the seek bars' tracks are drawn: twice on a large screen.
     */
    public int getSteps() {
        // screenMode 0 gives 1 and screenMode 1 gives 2. The same screenMode also picks the dialog
        // theme in showDialog.
        return screenMode + 1;
    }

    /**
     * Implemented by callers of showDialog; it is invoked once per dismissed dialog, with the
     * index given to showDialog.
     */
    public interface IndexCallback {
        void onIndexChanged(int index);
    }
}
