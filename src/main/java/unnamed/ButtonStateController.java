/*
 * Holds transport-style button state and applies it to the widgets through View.post, so the
 * setters may be called from any thread while the widget change runs on the UI thread. Each setter
 * stores its value in a field, and the matching Runnable reads that field only when it runs. If
 * several calls come before it runs, the widget shows only the last value. The Runnables use the
 * public widget fields, so those must be assigned before any setter is called.
 */
package unnamed;

import android.view.View;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicTextView;

public class ButtonStateController extends BaseView {

    public CustomToggleButton loopToggle;
    public CustomButton enableButton;
    public boolean enabledState = true;
    public Runnable enableUpdater = new Runnable() {
        @Override
        public void run() {
            enableButton.setEnabled(enabledState);
        }
    };
    public CustomButton menuButton;
    public CustomToggleButton muteToggle;
    public boolean muteState = false;
    public View overlayView;
    public boolean overlayVisible;
    /**
     * Showing the overlay also disables stopButton, and hiding it enables the button again, in the
     * same posted step.
     */
    public Runnable overlayUpdater = new Runnable() {
        @Override
        public void run() {
            overlayView.setVisibility(overlayVisible ? View.VISIBLE : View.INVISIBLE);
            stopButton.setEnabled(!overlayVisible);
        }
    };
    public Runnable muteUpdater = new Runnable() {
        @Override
        public void run() {
            muteToggle.setChecked(muteState);
        }
    };
    public boolean loopState;
    public Runnable loopUpdater = new Runnable() {
        @Override
        public void run() {
            loopToggle.setChecked(loopState);
        }
    };
    public CustomButton playButton;
    public CustomButton stopButton;
    public CustomButton recordButton;
    public CustomButton prevButton;

    /**
     * Unlike setEnabledState, this posts on every call, even when the value has not changed.
     */
    public void setLoopState(boolean loopState) {
        this.loopState = loopState;
        this.loopToggle.post(loopUpdater);
    }

    public void setEnabledState(boolean on) {
        // Posts only on a change. Because enabledState starts true, matching the view's default
        // enabled state, a first call with true posts nothing.
        if(on != this.enabledState) {
            this.enabledState = on;
            this.enableButton.post(enableUpdater);
        }
    }

    public void setMuteState(boolean muteState) {
        this.muteState = muteState;
        this.muteToggle.post(muteUpdater);
    }

    public void setOverlayVisible(boolean on) {
        this.overlayVisible = on;
        this.muteToggle.post(overlayUpdater);
    }

    public DynamicTextView valueText;
    /**
     * Starts at -1 so that the first setCurrentValue call with any other value posts an update.
     * Repeated equal values post nothing.
     */
    public int currentValue = -1;
    public Runnable valueUpdater = new Runnable() {
        @Override
        public void run() {
            valueText.setText(String.valueOf(currentValue));
        }
    };

    public void setCurrentValue(int pm) {
        if(pm != this.currentValue) {
            this.currentValue = pm;
            valueText.post(valueUpdater);
        }
    }
}
