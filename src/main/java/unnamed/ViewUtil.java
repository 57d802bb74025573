package unnamed;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;

/**
 * View lookups, the app's look applied to single views, the labels of banks, patterns, scenes and
 * notes, and the flags the activity and the jobs share.
 */
public abstract class ViewUtil {
    /** Margins of a popup's step rows. */
    public static final float PAD_H = DialogListeners.toPixels(8.0F);
    public static final float PAD_TOP = DialogListeners.toPixels(4.0F);
    public static final float PAD_BOTTOM = DialogListeners.toPixels(4.0F);
    public static final float insetSize = DialogListeners.toPixels(2.0F);
    public static final float padding = DialogListeners.toPixels(6.0F);
    public static final float smallPadding = DialogListeners.toPixels(3.0F);
    public static final float panelPaddingTop = DialogListeners.toPixels(4.0F);
    public static final float panelPaddingBottom = DialogListeners.toPixels(4.0F);
    public static final float sectionPaddingBottom = DialogListeners.toPixels(6.0F);
    /** The action a job runs once its file is saved. */
    public static final int AFTER_SAVE = 1;
    public static final int savedMessageId = R.string.savedMessage;
    public static final String[] NOTE_NAMES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

    /** Set when a started song is resumed, until the next stop of the activity. */
    public static boolean pendingRestore;
    /** A song left playing in the background is stopped once the screen locks. */
    public static boolean watchKeyguard = true;
    public static boolean exporting;
    /** Set while an activity the app started for a result is in front. */
    public static boolean externalActivityPending;
    public static boolean pickerActive;
    /** The sample editor's or an effect panel's dialog while it is open. */
    public static Dialog activeDialog;

    /** Binds the buttons of a transport row. */
    public interface RowBinder {
        void bindRowButtons(RowViews controls);
    }

    public static View findView(View root, int id) {
        return root.findViewById(id);
    }

    public static View findView(View root, int id, boolean enabled) {
        View view = root.findViewById(id);
        view.setEnabled(enabled);
        return view;
    }

    public static CustomButton findButton(View root, int id) {
        return (CustomButton) root.findViewById(id);
    }

    public static CustomButton enabledButton(View root, int id) {
        return (CustomButton) findView(root, id, true);
    }

    public static CustomButton disabledButton(View root, int id) {
        return (CustomButton) findView(root, id, false);
    }

    public static CustomToggleButton findToggle(View root, int id) {
        return (CustomToggleButton) root.findViewById(id);
    }

    public static CustomToggleButton toggleOn(View root, int id) {
        return (CustomToggleButton) findView(root, id, true);
    }

    public static CustomToggleButton toggleOff(View root, int id) {
        return (CustomToggleButton) findView(root, id, false);
    }

    public static View setViewVisible(View root, int id, boolean visible) {
        View view = root.findViewById(id);
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        return view;
    }

    public static View showView(View root, int id) {
        return setViewVisible(root, id, true);
    }

    public static View hideView(View root, int id) {
        return setViewVisible(root, id, false);
    }

    public static void hide(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /** The look of a dialog's or popup's content: the panel background. */
    public static void prepareView(View view) {
        if (view != null) {
            view.setBackground(PanelDrawables.createBackground());
        }
    }

    /** A frame around a group of controls. */
    public static void applyFrame(View view) {
        view.setBackground(ButtonImages.load("ctrl_frame.9.png", !ButtonImages.compactMode));
    }

    public static void applyPanelBackground(View panel, View border) {
        panel.setBackground(PanelDrawables.createBackground());
        if (border != null) {
            border.setBackgroundColor(AppFlags.palette[0]);
        }
    }

    public static void stylePanel(View panel, TextView title) {
        applyFrame(panel);
        if (title != null) {
            styleTitle(title);
        }
    }

    /** A title or header: the app's typeface in the panel text colour. */
    public static void styleTitle(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(AppFlags.typeface, AppFlags.typefaceStyle);
            ((TextView) view).setTextColor(AppFlags.textColors[2]);
        }
    }

    /** A value or info text: one line in the panel text colour, cut at its end. */
    public static void setupTextView(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextColor(AppFlags.textColors[2]);
            text.setSingleLine(true);
            text.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    /** A label of at most lines lines, which the area around it is described by. */
    public static void linkLabel(View area, TextView label, int lines) {
        label.setMaxLines(lines);
        label.setEllipsize(TextUtils.TruncateAt.END);
        area.setContentDescription(label.getText());
    }

    public static void setLabel(TextView button, String text) {
        button.setText(text);
    }

    /** A button that shows on or off, with its label. */
    public static void setButtonState(CustomButton button, boolean on, String label) {
        button.setVirtualOn(on);
        button.setText(label);
    }

    public static void bindClick(View view, View.OnClickListener listener) {
        view.setOnClickListener(listener);
        view.setClickable(listener != null);
    }

    public static void disableFocus(View view) {
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
    }

    /** A header without its drop-down mark. */
    public static void hideIndicator(View header) {
        if (header instanceof TextView) {
            ((TextView) header).setCompoundDrawables(null, null, null, null);
        }
    }

    public static void setupCloseButton(View button) {
        button.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false),
                DrawableUtil.icon(2, "rbutton_synthland_tclose.png", false)));
    }

    /** A row of a list: the lane background. */
    public static void setupRow(View row) {
        row.setBackgroundColor(AppFlags.palette[4]);
    }

    /** The label colour of a style variant. */
    public static int trackColor(int variant) {
        return AppFlags.textColors[variant];
    }

    /** Hints about recording show only where recording can be used. */
    public static boolean isFeatureEnabled() {
        return RecordingSettings.isAvailable();
    }

    public static String bankLabel(int bank) {
        return String.valueOf((char) ('A' + bank));
    }

    /** A pattern as bank letter and place, 16 patterns to a bank. */
    public static String patternLabel(int pattern) {
        return NoteNameFormatter.format(pattern, 16);
    }

    public static String getSceneName(int scene) {
        return "Scene " + (scene + 1);
    }

    /** A scene slot on a picker's button, and in its messages. */
    public static String slotLabel(int slot) {
        return getSceneName(slot);
    }

    public static String getSlotName(int slot) {
        return getSceneName(slot);
    }

    /** The name of a MIDI note: 60 is "C4". */
    public static String noteLabel(int note) {
        return NOTE_NAMES[note % 12] + (note / 12 - 1);
    }

    /** What a sample of that kind goes into: 0 an instrument, else an audio track. */
    public static String getLabelFor(int type) {
        return type == 0 ? "Instrument" : "Audio";
    }
}
