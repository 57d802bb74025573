package unnamed;

import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicSolidTextView;

/**
 * The views of one row of the channel dialog: the value shown while a fader moves, the volume, pan
 * and send faders, mute and solo, and solo's two labels (null where the row has no solo).
 */
public class RowData {
    public DynamicSolidTextView nameView;
    public DynamicSolidTextView valueView;
    public DynamicSolidTextView unitView;
    public VerticalSeekBar volumeBar;
    public VerticalSeekBar panBar;
    public VerticalSeekBar sendBar;
    public CustomToggleButton muteToggle;
    public CustomButton soloButton;
    public String soloOnLabel;
    public String soloOffLabel;
}
