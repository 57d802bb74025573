package unnamed;

/**
 * Dialog icon ids, each starting out as its R.drawable value.
 */
public abstract class Icons {
    public static int alert = R.drawable.ic_dialog_alert;
    public static int appIcon = R.drawable.ic_launcher;
    public static int DIALOG_ICON = R.drawable.ic_dialog_alert;
    public static int WARNING = R.drawable.ic_dialog_warning;
    public static int warning = R.drawable.ic_dialog_warning;
    public static int warningIcon = R.drawable.ic_dialog_warning;
}
