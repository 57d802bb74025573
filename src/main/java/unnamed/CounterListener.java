package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.jalvilix.android.common.seekbar.HorizontalProgressBar;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.DynamicSolidTwWithToolTip;
import com.jalvilix.android.common.view.DynamicTextView;

/**
 * A row of the master page: the title, the pattern selector of the row's track, its level bar,
 * the main and alt buttons with their art, four markers, the select button and the tooltip.
 */
public class CounterListener {
    /** How many slot buttons the row's selector has */
    public final int slotCount;
    public ButtonGroup buttons;
    public DynamicTextView titleText;
    public DynamicSolidTwWithToolTip toolTip;
    public HorizontalProgressBar levelBar;
    public CustomButton mainButton;
    public Drawable mainOn;
    public Drawable mainOff;
    public Drawable mainDisabled;
    public CustomButton altButton;
    public Drawable altOn;
    public Drawable altOff;
    public Drawable altDisabled;
    public View marker1;
    public View marker2;
    public View marker3;
    public View marker4;
    public CustomButton selectButton;

    public CounterListener(int slotCount) {
        this.slotCount = slotCount;
    }
}
