package unnamed;

import android.view.View;

import com.jalvilix.android.common.seekbar.VerticalProgressBar;
import com.jalvilix.android.common.view.DynamicTextView;

/**
 * The left and right level bars of one insert effect with its value text; the area is the click
 * target.
 */
public class StereoBarPair {
    public VerticalProgressBar leftBar;
    public VerticalProgressBar rightBar;
    public DynamicTextView valueText;
    public View area;
}
