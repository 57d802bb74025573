package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomTextView;
import com.jalvilix.audio.view.GprdArrangerContent;
import com.jalvilix.audio.view.GprdArrangerMarkers;
import com.jalvilix.audio.view.GprdArrangerScale;
import com.jalvilix.audio.view.WidthIsMaxHorizontalSeekBar;

/**
 * The arranger's views: the scrolled content with its lanes, the scale, the loop markers, the
 * three seek bars and the buttons under the lane names.
 */
public class Device {
    public View contentScroll;
    public GprdArrangerContent content;
    public View overlay;
    public ViewGroup contentFrame;
    public GprdArrangerMarkers markers;
    public GprdArrangerScale scale;
    public WidthIsMaxHorizontalSeekBar seekLeft;
    public WidthIsMaxHorizontalSeekBar seekRight;
    public WidthIsMaxHorizontalSeekBar seekMiddle;
    public ClipLaneController masterLane;
    public ClipLaneController[] trackLanesA;
    public ClipLaneController[] trackLanesB;
    public ClipLaneController extraLaneA;
    public ClipLaneController extraLaneB;
    public ClipLaneController[] allLanes;
    public CustomButton addButton;
    public CustomButton removeButton;
    public CustomTextView clearLabel;

    public void bindContent(View contentScroll, GprdArrangerContent content, View overlay) {
        this.contentScroll = contentScroll;
        this.content = content;
        this.overlay = overlay;
    }

    /** The listener hears every scroll inside the arranger's window */
    public void addScrollListener(ViewTreeObserver.OnScrollChangedListener listener) {
        contentScroll.getViewTreeObserver().addOnScrollChangedListener(listener);
    }
}
