package unnamed;

import android.graphics.drawable.Drawable;

import com.jalvilix.android.common.view.CustomButton;

/**
 * A row's pattern selector: four group buttons pick the page (the pattern set of sixteen slots),
 * the sixteen slot buttons show the page's slots.
 */
public class ButtonGroup {
    public CustomButton button1;
    public CustomButton button2;
    public CustomButton button3;
    public CustomButton button4;
    public Drawable offDrawable1;
    public Drawable onDrawable1;
    public Drawable offDrawable2;
    public Drawable onDrawable2;
    public Drawable offDrawable3;
    public Drawable onDrawable3;
    public Drawable offDrawable4;
    public Drawable onDrawable4;
    public ButtonSlot[] slots;
    public int page;
}
