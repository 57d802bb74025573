package unnamed;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * The background of a panel slot or page: the panel colour with a thin border in the grid colour.
 */
public abstract class PanelDrawables {
    public static Drawable createBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(AppFlags.palette[2]);
        background.setStroke(Math.max(1, ButtonImages.margin() / 4), AppFlags.palette[0]);
        return background;
    }
}
