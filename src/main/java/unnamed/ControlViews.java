package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.jalvilix.android.common.view.CustomPaddingButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicTextView;

/**
 * The transport's header, status and info texts, its toggle and the loop button with the art and
 * labels of its two states: loop mode (the song plays its arrangement) and the alternate state.
 */
public class ControlViews {
    public DynamicTextView titleView;
    public View sectionView;
    public DynamicTextView infoView;
    public DynamicTextView statusView;
    public String statusText;
    public String infoText;
    public CustomToggleButton toggleButton;
    public Drawable toggleOnDrawable;
    public Drawable toggleSelectedDrawable;
    public CustomPaddingButton loopButton;
    public Drawable loopBackground;
    public Drawable loopPressed;
    public Drawable alternateBackground;
    public Drawable alternatePressed;
    public String loopLabel;
    public String alternateLabel;
    public boolean loopMode;

    public boolean isLoopMode() {
        return loopMode;
    }
}
