package unnamed;

import android.graphics.drawable.Drawable;

import com.jalvilix.android.common.view.CustomButton;

/**
 * One pattern slot button of a row: off, on (playing), waiting to switch at the pattern end (eop),
 * at the next bar (eob) or at the next bar keeping the position (eobkp), or disabled.
 */
public class ButtonSlot {
    public CustomButton button;
    public Drawable onDrawable;
    public Drawable offDrawable;
    public Drawable eopDrawable;
    public Drawable eobDrawable;
    public Drawable eobkpDrawable;
    public Drawable disabledDrawable;
}
