package unnamed;

import com.jalvilix.android.common.view.CustomToggleButton;

/**
 * One of the pattern-settings page's step toggles.
 */
public class ToggleButtonHolder {
    public CustomToggleButton button;
}
