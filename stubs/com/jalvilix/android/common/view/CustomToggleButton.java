// Replacement for the maker's widget library (com.jalvilix.android.common.view), written from
// this app's callers.
package com.jalvilix.android.common.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

/**
 * A toggle button that keeps the label it is given (it has no on/off texts until
 * setToggleTexts), with text colours for the pressed or the checked state, a text box and
 * long-click selection like CustomButton's.
 */
public class CustomToggleButton extends ToggleButton {
    final TextBox box = new TextBox(this);

    public CustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextOn(null);
        setTextOff(null);
    }

    public void setTextColors(int normal, int pressed, int disabled) {
        setTextColor(TextBox.colors(android.R.attr.state_pressed, normal, pressed, disabled));
    }

    public void setToggleTextColors(int off, int on, int disabled) {
        setTextColor(TextBox.colors(android.R.attr.state_checked, off, on, disabled));
    }

    public void setToggleTexts(String on, String off) {
        setTextOn(on);
        setTextOff(off);
        setText(isChecked() ? on : off);
    }

    public void setCustomTextBoxFactor(float factor) {
        box.setHeightFactor(factor);
    }

    public void setCustomWidthTextBoxFactor(float factor) {
        box.setWidthFactor(factor);
    }

    public void setPressListeners(View.OnLongClickListener listener, Handler handler) {
        setOnTouchListener(new LongClickSelection(this, listener, handler));
    }

    /** Shows a background just set in the button's current state at once, without a fade. */
    public void updateBackground() {
        refreshDrawableState();
        jumpDrawablesToCurrentState();
    }
}
