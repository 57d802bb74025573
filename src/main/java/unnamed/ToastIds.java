package unnamed;

/**
 * Page and panel ids. Each is the R.layout id of the page or panel it opens, so a host can compare
 * a page id with the layout id it shows. The landscape host's pages and the portrait host's
 * panels are one set of layouts: a tab, a bottom-bar button or a screen message opens the same
 * page in either host.
 */
public abstract class ToastIds {
    // default_left_page: the bottom bar (PlaybackButtonsBase)
    public static int defaultLeftPage = R.layout.default_left_page;
    public static int DEFAULT_COMPANION_PANEL = R.layout.default_left_page;
    // extra_left_page: the arranger toolbar (DialogScreen)
    public static int extraLeftPage = R.layout.extra_left_page;
    public static int RIGHT_COMPANION_PANEL = R.layout.extra_left_page;
    // extra_page: the arranger (ArrangerScreen)
    public static int extraPage = R.layout.extra_page;
    public static int DEFAULT_RIGHT_PANEL = R.layout.extra_page;
    public static int TOAST_C = R.layout.extra_page;
    // first_orientation_zero_page: the pad grid (ButtonGridScreen)
    public static int firstOrientationZeroPage = R.layout.first_orientation_zero_page;
    public static int bankMessage = R.layout.first_orientation_zero_page;
    public static int BUTTON1_DRUM = R.layout.first_orientation_zero_page;
    public static int MODE_ZERO_PANEL = R.layout.first_orientation_zero_page;
    // orientation_left_page: the parameter toolbar (ParamDialogs)
    public static int orientationLeftPage = R.layout.orientation_left_page;
    public static int EDIT_COMPANION_PANEL = R.layout.orientation_left_page;
    // primary_variant_page: the pattern-settings screen (BaseTrackPage)
    public static int primaryVariantPage = R.layout.primary_variant_page;
    public static int MAIN_PANEL = R.layout.primary_variant_page;
    public static int modeScreen = R.layout.primary_variant_page;
    public static int pageMessage = R.layout.primary_variant_page;
    public static int pageSwitch = R.layout.primary_variant_page;
    public static int PRIMARY_PAGE = R.layout.primary_variant_page;
    public static int TOAST_A = R.layout.primary_variant_page;
    // right_panel_page: the transport bar (TransportScreen)
    public static int rightPanelPage = R.layout.right_panel_page;
    public static int BOTTOM_TOOL_PANEL = R.layout.right_panel_page;
    // secondary_variant_page: the master and effects screen (ControlPanelBase)
    public static int secondaryVariantPage = R.layout.secondary_variant_page;
    public static int MAIN_PANEL_ALTERNATE = R.layout.secondary_variant_page;
    public static int modeMessage = R.layout.secondary_variant_page;
    public static int PRIMARY_PAGE_MODE_2 = R.layout.secondary_variant_page;
    public static int TOAST_B = R.layout.secondary_variant_page;
    // button5: filled by the screen that a host creates for it
    public static int BUTTON5 = R.layout.button5;
    // first_orientation_one_page: the pad grid (ButtonGridScreen) as the audio tracks' page
    public static int firstOrientationOnePage = R.layout.first_orientation_one_page;
    public static int BUTTON1_OTHER = R.layout.first_orientation_one_page;
    public static int MODE_ONE_PANEL = R.layout.first_orientation_one_page;
    public static int selectMessage = R.layout.first_orientation_one_page;
    // fixed_page: filled by the screen that a host creates for it
    public static int fixedPage = R.layout.fixed_page;
    public static int rowSelection = R.layout.fixed_page;
    public static int SHARED_EDIT_PANEL = R.layout.fixed_page;
    public static int trackMessage = R.layout.fixed_page;
    // second_orientation_one_page: filled by the screen that a host creates for it
    public static int secondOrientationOnePage = R.layout.second_orientation_one_page;
    public static int BUTTON4_OTHER = R.layout.second_orientation_one_page;
    public static int MODE_ONE_SECOND_PANEL = R.layout.second_orientation_one_page;
    // second_orientation_zero_page: filled by the screen that a host creates for it
    public static int secondOrientationZeroPage = R.layout.second_orientation_zero_page;
    public static int BUTTON4_DRUM = R.layout.second_orientation_zero_page;
    public static int MODE_ZERO_SECOND_PANEL = R.layout.second_orientation_zero_page;
    // third_orientation_one_page: filled by the screen that a host creates for it
    public static int thirdOrientationOnePage = R.layout.third_orientation_one_page;
    public static int BUTTON2_OTHER = R.layout.third_orientation_one_page;
    public static int MODE_ONE_THIRD_PANEL = R.layout.third_orientation_one_page;
    // third_orientation_zero_page: filled by the screen that a host creates for it
    public static int thirdOrientationZeroPage = R.layout.third_orientation_zero_page;
    public static int BUTTON2_DRUM = R.layout.third_orientation_zero_page;
    public static int MODE_ZERO_THIRD_PANEL = R.layout.third_orientation_zero_page;
}
