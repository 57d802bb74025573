package unnamed;

/**
 * Page and panel ids. Each is the R.layout id of the page or panel it opens, so a host can compare a page id with the layout id of the page it shows.
 */
public abstract class ToastIds {
    public static int bankMessage = R.layout.bank_message;
    public static int BOTTOM_TOOL_PANEL = R.layout.bottom_tool_panel;
    public static int BUTTON1_DRUM = R.layout.button1_drum;
    public static int BUTTON1_OTHER = R.layout.button1_other;
    public static int BUTTON2_DRUM = R.layout.button2_drum;
    public static int BUTTON2_OTHER = R.layout.button2_other;
    public static int BUTTON4_DRUM = R.layout.button4_drum;
    public static int BUTTON4_OTHER = R.layout.button4_other;
    public static int BUTTON5 = R.layout.button5;
    public static int DEFAULT_COMPANION_PANEL = R.layout.default_companion_panel;
    public static int DEFAULT_RIGHT_PANEL = R.layout.default_right_panel;
    public static int defaultLeftPage = R.layout.default_left_page;
    public static int EDIT_COMPANION_PANEL = R.layout.edit_companion_panel;
    public static int extraLeftPage = R.layout.extra_left_page;
    public static int extraPage = R.layout.extra_page;
    public static int firstOrientationOnePage = R.layout.first_orientation_one_page;
    public static int firstOrientationZeroPage = R.layout.first_orientation_zero_page;
    public static int fixedPage = R.layout.fixed_page;
    public static int MAIN_PANEL = R.layout.main_panel;
    public static int MAIN_PANEL_ALTERNATE = R.layout.main_panel_alternate;
    public static int MODE_ONE_PANEL = R.layout.mode_one_panel;
    public static int MODE_ONE_SECOND_PANEL = R.layout.mode_one_second_panel;
    public static int MODE_ONE_THIRD_PANEL = R.layout.mode_one_third_panel;
    public static int MODE_ZERO_PANEL = R.layout.mode_zero_panel;
    public static int MODE_ZERO_SECOND_PANEL = R.layout.mode_zero_second_panel;
    public static int MODE_ZERO_THIRD_PANEL = R.layout.mode_zero_third_panel;
    public static int modeMessage = R.layout.mode_message;
    public static int modeScreen = R.layout.primary_variant_page;
    public static int orientationLeftPage = R.layout.orientation_left_page;
    public static int pageMessage = R.layout.page_message;
    public static int pageSwitch = R.layout.page_switch;
    public static int PRIMARY_PAGE = R.layout.primary_page;
    public static int PRIMARY_PAGE_MODE_2 = R.layout.primary_page_mode_2;
    public static int primaryVariantPage = R.layout.primary_variant_page;
    public static int RIGHT_COMPANION_PANEL = R.layout.right_companion_panel;
    public static int rightPanelPage = R.layout.right_panel_page;
    public static int rowSelection = R.layout.row_selection;
    public static int secondaryVariantPage = R.layout.secondary_variant_page;
    public static int secondOrientationOnePage = R.layout.second_orientation_one_page;
    public static int secondOrientationZeroPage = R.layout.second_orientation_zero_page;
    public static int selectMessage = R.layout.select_message;
    public static int SHARED_EDIT_PANEL = R.layout.shared_edit_panel;
    public static int thirdOrientationOnePage = R.layout.third_orientation_one_page;
    public static int thirdOrientationZeroPage = R.layout.third_orientation_zero_page;
    public static int TOAST_A = R.layout.toast_a;
    public static int TOAST_B = R.layout.toast_b;
    public static int TOAST_C = R.layout.toast_c;
    public static int trackMessage = R.layout.track_message;
}
