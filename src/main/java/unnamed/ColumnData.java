package unnamed;

import com.jalvilix.android.common.seekbar.VerticalProgressBar;
import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicSolidTextView;
import com.jalvilix.android.common.view.ReleaseAwareButton;

/**
 * The views of the channel dialog's own column: title, label switch, fader and level meter, and for
 * a channel (not -1) its play-sound button and solo switch.
 */
public class ColumnData {
    public DynamicSolidTextView titleView;
    public CustomToggleButton labelToggle;
    public VerticalSeekBar volumeBar;
    public VerticalProgressBar meterBar;
    public ReleaseAwareButton playButton;
    public CustomToggleButton soloToggle;
    public int channel;
}
