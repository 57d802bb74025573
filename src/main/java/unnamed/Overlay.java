package unnamed;

import com.jalvilix.android.common.view.CustomToggleButton;

/**
 * The master page's effect row: the level bars of the three insert effects and two toggles.
 */
public class Overlay extends CounterListener {
    public StereoBarPair[] stereoPairs;
    public CustomToggleButton leftToggle;
    public CustomToggleButton rightToggle;

    public Overlay(int slotCount) {
        super(slotCount);
    }
}
