package unnamed;

import com.jalvilix.android.common.seekbar.HorizontalProgressBar;

/**
 * The transport's level bar, which shows the song's output level (0..128).
 */
public class ProgressBinder {
    public HorizontalProgressBar progressBar;
}
