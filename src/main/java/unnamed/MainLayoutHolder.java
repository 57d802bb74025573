/*
 * A plain holder of view references with no logic of its own; every field is public and set from
 * outside. The option buttons come in twelve numbered groups of five fields (button, off art, on
 * art, off label, on label), so a button's state can be shown by picking from its own pair without
 * looking anything up again.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.DynamicTextView;

/**
 * The views of the pattern-settings page that the engine binds to the current track's pattern:
 * twelve step toggles, the value, step and time-signature displays with their buttons, two seek
 * bars and twelve option buttons with their on and off art and labels.
 */
public class MainLayoutHolder {
    /**
     * The info text display; null until assigned, like every view field here.
     */
    public DynamicTextView infoText;
    public View headerPanel;
    public View rightPanel;
    public View leftPanel;
    public View sliderPanel;
    public View sliderFrame;
    public View topPanel;
    public View topPanelBorder;
    public View screenView;
    public View optionPanel;
    /**
     * The secondary of the two vertical seek bars; the main one follows.
     */
    public VerticalSeekBar secondarySeekBar;
    public VerticalSeekBar mainSeekBar;
    /**
     * The array itself is final and always holds twelve slots, indexed 0 to 11, but each slot
     * stays null until a ToggleButtonHolder is stored in it.
     */
    public final ToggleButtonHolder[] toggleButtons = new ToggleButtonHolder[12];
    /**
     * The toggle title shown with the down and up buttons that follow.
     */
    public DynamicTextView toggleTitle;
    public CustomButton toggleDownButton;
    public CustomButton toggleUpButton;
    /**
     * The value display's down and up buttons and its text.
     */
    public CustomButton valueDownButton;
    public CustomButton valueUpButton;
    public DynamicTextView valueText;
    /**
     * The step display's down and up buttons and its text.
     */
    public CustomButton stepDownButton;
    public CustomButton stepUpButton;
    public DynamicTextView stepText;
    /**
     * Time signature group: one button, the text it shows, a label, a caption and the frame around
     * them.
     */
    public CustomButton timeSigButton;
    public DynamicTextView timeSigText;
    public DynamicTextView timeSigLabel;
    public DynamicTextView timeSigCaption;
    public View timeSigFrame;
    /**
     * The option groups are numbered 1 to 12, unlike toggleButtons, which starts at index 0; group
     * n here does not have to match toggleButtons[n].
     */
    public CustomButton optionButton1;
    public Drawable offDrawable1;
    public Drawable onDrawable1;
    public String offLabel1;
    public String onLabel1;
    public CustomButton optionButton2;
    public Drawable offDrawable2;
    public Drawable onDrawable2;
    public String offLabel2;
    public String onLabel2;
    public CustomButton optionButton3;
    public Drawable offDrawable3;
    public Drawable onDrawable3;
    public String offLabel3;
    public String onLabel3;
    public CustomButton optionButton4;
    public Drawable offDrawable4;
    public Drawable onDrawable4;
    public String offLabel4;
    public String onLabel4;
    public CustomButton optionButton5;
    public Drawable offDrawable5;
    public Drawable onDrawable5;
    public String offLabel5;
    public String onLabel5;
    public CustomButton optionButton6;
    public Drawable offDrawable6;
    public Drawable onDrawable6;
    public String offLabel6;
    public String onLabel6;
    public CustomButton optionButton7;
    public Drawable offDrawable7;
    public Drawable onDrawable7;
    public String offLabel7;
    public String onLabel7;
    public CustomButton optionButton8;
    public Drawable offDrawable8;
    public Drawable onDrawable8;
    public String offLabel8;
    public String onLabel8;
    public CustomButton optionButton9;
    public Drawable offDrawable9;
    public Drawable onDrawable9;
    public String offLabel9;
    public String onLabel9;
    public CustomButton optionButton10;
    public Drawable offDrawable10;
    public Drawable onDrawable10;
    public String offLabel10;
    public String onLabel10;
    public CustomButton optionButton11;
    public Drawable offDrawable11;
    public Drawable onDrawable11;
    public String offLabel11;
    public String onLabel11;
    public CustomButton optionButton12;
    public Drawable offDrawable12;
    public Drawable onDrawable12;
    public String offLabel12;
    /**
     * The last of the twelve groups; each group has the same five fields, so adding a thirteenth
     * needs five new fields.
     */
    public String onLabel12;
}
