/*
 * Holds the state of a panel's buttons and value text and pushes each change to its widget through
 * View.post, so the widget updates run on the UI thread. Each setter stores the new value in a
 * field and posts a Runnable that reads that field when it runs, so several quick calls show only
 * the last value. The widget fields must be assigned before the matching setter is used.
 */
package unnamed;

import android.view.View;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicTextView;

public class SettingsPanel extends BaseView {
    /**
     * Starts true, so calling setButtonEnabled(true) before any false call posts nothing.
     */
    public boolean enabled = true;
    public boolean checked;
    public int mode;
    /**
     * Starts at -1, so the first setValue with any other number always posts an update.
     */
    public int value = -1;
    public boolean showOverlay = false;

    /**
     * Mode button texts that applyMode picks for modes 0, 1 and 2.
     */
    public CharSequence offLabel;
    public CharSequence midLabel;
    public CharSequence fullLabel;

    public DynamicTextView valueText;
    public CustomButton enabledButton;
    public CustomButton altButton;
    public CustomButton extraButton;
    public CustomButton modeButton;
    public CustomButton overlayButton;
    public View overlayView;
    public View overlayFrame;

    public CustomButton stopButton;
    public CustomButton playButton;
    public CustomButton recordButton;
    public CustomButton loopButton;
    public CustomButton muteButton;
    public CustomToggleButton toggleButton;

    public Runnable enableRunnable = new Runnable() {
        @Override
        public void run() {
            enabledButton.setEnabled(enabled);
        }
    };

    /**
     * While the overlay shows, stop and play are disabled; hiding it enables them again.
     */
    public Runnable overlayRunnable = new Runnable() {
        @Override
        public void run() {
            overlayView.setVisibility(showOverlay ? View.VISIBLE : View.INVISIBLE);
            overlayFrame.setVisibility(showOverlay ? View.VISIBLE : View.INVISIBLE);
            stopButton.setEnabled(!showOverlay);
            playButton.setEnabled(!showOverlay);
        }
    };

    public Runnable modeRunnable = new Runnable() {
        @Override
        public void run() {
            applyMode(mode);
        }
    };

    public Runnable checkedRunnable = new Runnable() {
        @Override
        public void run() {
            toggleButton.setChecked(checked);
        }
    };

    public Runnable valueRunnable = new Runnable() {
        @Override
        public void run() {
            valueText.setText(String.valueOf(value));
        }
    };

    public void setButtonEnabled(boolean enabledA) {
        // Posts only on a change, so repeated calls with the same state queue nothing.
        if (enabledA != enabled) {
            enabled = enabledA;
            enabledButton.post(enableRunnable);
        }
    }

    /**
     * Always posts, even when the state is unchanged.
     */
    public void setChecked(boolean checkedA) {
        checked = checkedA;
        toggleButton.post(checkedRunnable);
    }

    public void setMode(int modeA) {
        mode = modeA;
        modeButton.post(modeRunnable);
    }

    /**
     * Mode 2 also narrows the text to 95% width. Modes outside 0 to 2 leave the button as it was.
     */
    public void applyMode(int modeA) {
        switch (modeA) {
        case 0:
            modeButton.setText(offLabel);
            modeButton.setTextScaleX(1f);
            break;
        case 1:
            modeButton.setText(midLabel);
            modeButton.setTextScaleX(1f);
            break;
        case 2:
            modeButton.setText(fullLabel);
            modeButton.setTextScaleX(0.95f);
            break;
        }
    }

    public void setOverlayVisible(boolean visible) {
        showOverlay = visible;
        overlayButton.post(overlayRunnable);
    }

    public void setValue(int valueA) {
        if (valueA != value) {
            value = valueA;
            valueText.post(valueRunnable);
        }
    }
}
