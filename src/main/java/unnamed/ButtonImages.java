package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;

import java.io.InputStream;

/**
 * Loads the button images from the app's assets, one image or a state list of them.
 */
public abstract class ButtonImages {
    public static Context context;
    /** Small screens draw frames at their own pixel size rather than scaled to the density. */
    public static boolean compactMode;

    public static void init(Context appContext) {
        context = appContext;
        compactMode = appContext.getResources().getConfiguration().smallestScreenWidthDp < 360;
    }

    public static Drawable load(String name) {
        return load(name, false);
    }

    /**
     * An asset image; scaled ones are sized for the screen's density as mdpi images are. A
     * missing image gives a transparent drawable.
     */
    public static Drawable load(String name, boolean scaled) {
        try (InputStream in = context.getAssets().open(name)) {
            if (scaled) {
                TypedValue value = new TypedValue();
                value.density = TypedValue.DENSITY_DEFAULT;
                return Drawable.createFromResourceStream(context.getResources(), value, in, name);
            }
            return Drawable.createFromStream(in, name);
        } catch (Exception e) {
            AppLog.error("Image " + name + " not found: ", e);
            return new ColorDrawable(0);
        }
    }

    /**
     * A button background: on while pressed (and while checked when checkable), else off.
     */
    public static Drawable twoState(String on, String off, boolean checkable) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, load(on));
        if (checkable) {
            states.addState(new int[] {android.R.attr.state_checked}, load(on));
        }
        states.addState(new int[0], load(off));
        return states;
    }

    /**
     * twoState with its own image while the button is disabled.
     */
    public static Drawable threeState(String on, String off, String disabled, boolean checkable) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {-android.R.attr.state_enabled}, load(disabled));
        states.addState(new int[] {android.R.attr.state_pressed}, load(on));
        if (checkable) {
            states.addState(new int[] {android.R.attr.state_checked}, load(on));
        }
        states.addState(new int[0], load(off));
        return states;
    }

    /** A drawable resource, such as a dialog icon. */
    public static Drawable getIcon(int resId) {
        return context.getResources().getDrawable(resId, context.getTheme());
    }

    /** The inset, in pixels, between a frame and what it holds: 4 dp. */
    public static int margin() {
        return Math.round(4 * context.getResources().getDisplayMetrics().density);
    }
}
