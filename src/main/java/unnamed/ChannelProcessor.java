package unnamed;

import android.graphics.drawable.Drawable;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.DynamicSolidTwWithToolTip;

/**
 * A track button with the label under it and the background of each state. The engine may change
 * it from another thread, so every change is stored and posted to the views.
 */
public class ChannelProcessor {
    /** Longest label shown; longer names are cut. */
    public final int maxLabelLength;
    public CustomButton button;
    public DynamicSolidTwWithToolTip label;
    public Object labelWrapper;
    public int labelColor;
    public Drawable playSoundDrawable;
    public Drawable disabledDrawable;
    public Drawable offDrawable;
    public Drawable onDrawable;
    public Drawable soloDrawable;
    public Drawable muteDrawable;
    public Drawable onAndSoloDrawable;
    public Drawable onAndMuteDrawable;
    public boolean active = true;
    public String pendingLabel = "";
    public Drawable pendingBackground;

    public final Runnable labelUpdater = new Runnable() {
        public void run() {
            label.setText(pendingLabel);
        }
    };

    public final Runnable stateUpdater = new Runnable() {
        public void run() {
            button.setEnabled(active);
            button.setBackground(pendingBackground);
        }
    };

    public ChannelProcessor(int maxLabelLength) {
        this.maxLabelLength = maxLabelLength;
    }

    /**
     * An inactive button stands for a track the app does not have: it shows the disabled art and
     * takes no clicks.
     */
    public void setActive(boolean active) {
        this.active = active;
        pendingBackground = active ? offDrawable : disabledDrawable;
        button.post(stateUpdater);
    }

    public void setLabel(String text) {
        pendingLabel = text == null ? "" : text.length() > maxLabelLength ? text.substring(0, maxLabelLength) : text;
        label.post(labelUpdater);
    }

    /**
     * Shows the track's state: on is the selected track, solo and mute its mixer switches.
     */
    public void showState(boolean on, boolean solo, boolean mute) {
        if (active) {
            pendingBackground = background(on, solo, mute);
            button.post(stateUpdater);
        }
    }

    public Drawable background(boolean on, boolean solo, boolean mute) {
        if (solo) {
            return on ? onAndSoloDrawable : soloDrawable;
        }
        if (mute) {
            return on ? onAndMuteDrawable : muteDrawable;
        }
        return on ? onDrawable : offDrawable;
    }
}
