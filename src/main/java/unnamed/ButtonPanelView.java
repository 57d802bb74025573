/*
 * Holds the widgets and background drawables of a button panel and updates them by storing a new
 * value in a field and posting a matching Runnable to one of the views, so each widget change runs
 * on that view's UI thread. Each Runnable reads its field only when it runs, so it applies the
 * latest value even if several setter calls arrive before it executes. setEnabledState and
 * setHighlighted do not check for null widgets, so those fields must be assigned before they are
 * called.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomPaddingButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicTextView;

public class ButtonPanelView extends BaseView {

    public CustomButton buttonA;
    public CustomButton buttonB;
    public CustomPaddingButton paddingButton;
    public CustomToggleButton toggleButton;
    public DynamicTextView timeText;
    public View enabledPanel;
    public Drawable enabledBg;
    public Drawable disabledBg;
    public Drawable paddingOnBg;
    public Drawable paddingOffBg;
    public Drawable toggleOnBg;
    public Drawable toggleOffBg;

    public boolean paddingActive;
    public boolean checked;
    public boolean highlighted;
    public boolean enabled = true;
    public int bar;
    public int beat;

    public Runnable checkUpdater = new Runnable() {
        @Override
        public void run() {
            toggleButton.setChecked(checked);
        }
    };

    public Runnable highlightUpdater = new Runnable() {
        @Override
        public void run() {
            Drawable bg = highlighted ? toggleOnBg : toggleOffBg;
            toggleButton.setBackground(bg);
        }
    };

    public Runnable enableUpdater = new Runnable() {
        @Override
        public void run() {
            buttonA.setEnabled(enabled);
            timeText.setEnabled(enabled);
            buttonB.setEnabled(enabled);

            Drawable bg = enabled ? enabledBg : disabledBg;
            enabledPanel.setBackground(bg);
        }
    };

    public Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            // bar and beat are stored zero-based and shown one-based, with the beat padded to two
            // digits: bar 3, beat 0 gives "4:01", and beat 11 gives "4:12".
            String timeBeat = String.valueOf(beat + 1);
            if (timeBeat.length() < 2) timeBeat = "0".concat(timeBeat);
            timeText.setText(String.valueOf(bar + 1) + ":" + timeBeat);
        }
    };

    public Runnable paddingUpdater = new Runnable() {
        @Override
        public void run() {
            Drawable bg = paddingActive ? paddingOnBg : paddingOffBg;
            paddingButton.setBackground(bg);
        }
    };


    public void setEnabledState(boolean enable) {
        this.enabled = enable;
        // Posted through buttonA, although the Runnable also updates timeText, buttonB and the
        // enabledPanel background.
        buttonA.post(enableUpdater);
    }

    public void setHighlighted(boolean highlight) {
        this.highlighted = highlight;
        toggleButton.post(highlightUpdater);
    }

    public void setChecked(boolean check) {
        // Skips posting when there is no toggle or the value is unchanged, so repeated calls with
        // the same state queue nothing.
        if (toggleButton != null && check != checked) {
            this.checked = check;
            toggleButton.post(checkUpdater);
        }
    }

    public void setTime(int beat, int bar) {
        if (timeText == null) return;
        this.beat = beat;
        this.bar = bar;
        timeText.post(timeUpdater);
    }

}
