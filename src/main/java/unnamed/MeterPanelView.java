/*
 * Holds the meter bars, scope, value text and tool-tip views for one indexed meter panel, with a
 * Runnable that applies pendingText to the tool tip.
 */
package unnamed;

import android.view.View;

import com.jalvilix.android.common.seekbar.HorizontalProgressBar;
import com.jalvilix.android.common.seekbar.VerticalProgressBar;
import com.jalvilix.android.common.view.DynamicSolidTwWithToolTip;
import com.jalvilix.android.common.view.DynamicTextView;
import com.jalvilix.audio.view.StereoPhaseScopeVisualizer;

public class MeterPanelView extends BaseView {

    public View rootView;
    public VerticalProgressBar[] meterBars;
    public VerticalProgressBar[] meterBarsAlt;
    public StereoPhaseScopeVisualizer scopeView;
    public DynamicTextView valueText;
    public HorizontalProgressBar horizontalMeter;
    public DynamicSolidTwWithToolTip toolTipText;

    public int index;
    public String pendingText;

    public Runnable textUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads pendingText when it runs, so the text must be stored before the Runnable is
            // posted.
            toolTipText.setText(pendingText);
        }
    };


    public MeterPanelView(int index) {
        this.index = index;
    }
}
