package unnamed;

/**
 * Drawable ids, each starting out as its R.drawable value.
 */
public abstract class DrawableIds {
    public static int alert = R.drawable.ic_dialog_alert;
    public static int roundedRect = R.drawable.rounded_rect;
}
