package unnamed;

import android.graphics.drawable.Drawable;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomPaddingButton;
import com.jalvilix.android.common.view.CustomPaddingToggleButton;
import com.jalvilix.android.common.view.CustomToggleButton;

/**
 * The buttons of the parameter toolbar, gathered for the engine to wire, with the two backgrounds
 * the third lock button switches between.
 */
public class HoldButton {
    public CustomButton primaryButton;
    public CustomButton secondaryButton;
    public CustomPaddingButton menuButton;
    public CustomToggleButton toggleButton;
    public CustomButton firstLabelButton;
    public CustomButton secondLabelButton;
    public CustomPaddingToggleButton lockButtonA;
    public CustomPaddingToggleButton lockButtonB;
    public CustomPaddingToggleButton lockButtonC;
    public Drawable bgOn;
    public Drawable bgSelected;
}
