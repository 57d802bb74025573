package unnamed;

import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

/**
 * The drawable of a horizontal bar: a background, and the primary and secondary progress clipped
 * to their levels.
 */
public abstract class ProgressDrawables {
    public static Drawable create(Drawable background, Drawable primary, Drawable secondary) {
        LayerDrawable layers = new LayerDrawable(new Drawable[] {background,
                new ClipDrawable(secondary, Gravity.LEFT, ClipDrawable.HORIZONTAL),
                new ClipDrawable(primary, Gravity.LEFT, ClipDrawable.HORIZONTAL)});
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.secondaryProgress);
        layers.setId(2, android.R.id.progress);
        return layers;
    }
}
