package unnamed;

import android.view.View;

/**
 * The play, stop and record buttons of a transport row.
 */
public class RowViews {
    public View playButton;
    public View stopButton;
    public View recordButton;
}
