/*
 * Holds the arranger toolbar's buttons, images and labels as public fields with no logic; nothing
 * here sets them, so each is null until assigned.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;

/**
 * The arranger toolbar's buttons with their art and the snap labels.
 */
public class ButtonGroupHolder {
    public CustomButton topLeftButton;
    /**
     * Top-left, top-right and bottom-left buttons each keep an off and an on image.
     */
    public Drawable topLeftOffImage;
    public Drawable topLeftOnImage;
    public CustomButton topRightButton;
    public Drawable topRightOffImage;
    public Drawable topRightOnImage;
    public CustomButton bottomLeftButton;
    public Drawable bottomLeftOffImage;
    public Drawable bottomLeftOnImage;
    public CustomButton bottomRightButton;
    /**
     * The bottom-right button has a style and a selected drawable instead.
     */
    public Drawable bottomRightButtonStyle;
    public Drawable bottomRightSelStyle;
    public String leftTopLabel;
    public String leftBottomLabel;
    public String thirdLabel;
    public String fourthLabel;
    public CustomToggleButton snapTogglesPanel;
    public CustomButton resetButton;
    /**
     * Reset keeps four drawables: style, on, selected and disabled.
     */
    public Drawable resetButtonStyle;
    public Drawable resetOnImage;
    public Drawable resetSelImage;
    public Drawable resetDisabledImage;
    public CustomButton clearButton;
    public CustomButton exportButton;
    public CustomButton deleteButton;
}
