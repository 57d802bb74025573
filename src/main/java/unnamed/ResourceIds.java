package unnamed;

/**
 * The fields are public and not final, so any code may swap an id at runtime. Each starts out as
 * its R.drawable id.
 */
public abstract class ResourceIds {
    public static int launcherIcon = R.drawable.ic_launcher;
    public static int editIcon = R.drawable.icon_edit;
    public static int hearIcon = R.drawable.icon_hear;
    public static int settingIcon = R.drawable.icon_setting;
    public static int keytoneAnim = R.drawable.keytone_anim;
    public static int keytoneLoopAll = R.drawable.keytone_loop_all;
    public static int keytoneLoopDown = R.drawable.keytone_loop_down;
    public static int keytoneLoopUp = R.drawable.keytone_loop_up;
}
