package unnamed;

import com.jalvilix.android.common.view.CustomButton;

/**
 * The pad page's menu buttons: the hold switch, and the option that steps through the three grid
 * sizes with a label for each.
 */
public class SettingsMenuState {
    public CustomButton toggleButton;
    public CustomButton optionButton;
    public String firstLabel;
    public String secondLabel;
    public String thirdLabel;
}
