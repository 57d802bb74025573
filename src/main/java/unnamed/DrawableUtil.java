package unnamed;

import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

/**
 * Puts button drawables together: a background with an icon at its start side, icons with an inset,
 * and tints.
 */
public abstract class DrawableUtil {
    /** The alpha of an icon for each button state: 1 pressed, 2 on, 3 off, 4 disabled. */
    public static final int[] STATE_ALPHA = {255, 255, 255, 160, 96};

    /**
     * background with icon at its start side, the text kept beside the icon by the padding;
     * without an icon just the background.
     */
    public static Drawable combine(Drawable background, Drawable icon) {
        if (icon == null) {
            return background;
        }
        LayerDrawable layers = new LayerDrawable(new Drawable[] {background, icon});
        layers.setLayerGravity(1, Gravity.START | Gravity.CENTER_VERTICAL);
        Rect padding = new Rect();
        background.getPadding(padding);
        layers.setPaddingRelative(padding.left + icon.getIntrinsicWidth(), padding.top, padding.right, padding.bottom);
        return layers;
    }

    public static Drawable icon(String name, boolean scaled) {
        return icon(2, name, scaled);
    }

    /** An icon image with inset dp of room around it. */
    public static Drawable icon(int inset, String name, boolean scaled) {
        int px = Math.round(inset * ButtonImages.context.getResources().getDisplayMetrics().density);
        return new InsetDrawable(ButtonImages.load(name, scaled), px);
    }

    /** An icon drawn as bright as the button state (see STATE_ALPHA) lets it be. */
    public static Drawable stateIcon(int inset, String name, int state) {
        Drawable icon = icon(inset, name, false);
        icon.setAlpha(STATE_ALPHA[state]);
        return icon;
    }

    /** The drawable tinted with the panel colour of that style variant. */
    public static Drawable tinted(int variant, Drawable drawable) {
        drawable.mutate().setColorFilter(AppFlags.colors[variant], PorterDuff.Mode.MULTIPLY);
        return drawable;
    }
}
