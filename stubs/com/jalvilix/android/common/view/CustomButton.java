// Replacement for the maker's widget library (com.jalvilix.android.common.view), written from
// this app's callers.
package com.jalvilix.android.common.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * A button whose text size and padding follow its size (see TextBox), with text colours per
 * state, a "virtual on" look that shows it pressed while not touched, and long-click selection.
 * One that is not pressed-state aware keeps its look while pressed.
 */
public class CustomButton extends Button {
    final TextBox box = new TextBox(this);
    private boolean pressedStateAware = true;
    private boolean virtualOn;

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextColors(int normal, int pressed, int disabled) {
        setTextColor(TextBox.colors(android.R.attr.state_pressed, normal, pressed, disabled));
    }

    public void setCustomTextBoxFactor(float factor) {
        box.setHeightFactor(factor);
    }

    public void setCustomWidthTextBoxFactor(float factor) {
        box.setWidthFactor(factor);
    }

    public void setUseDefaultPaddingX(boolean useDefault) {
        box.defaultPaddingX = useDefault;
        box.apply();
    }

    public void setPressedStateAware(boolean aware) {
        pressedStateAware = aware;
        refreshDrawableState();
    }

    public void setVirtualOn(boolean on) {
        virtualOn = on;
        refreshDrawableState();
    }

    /** The style's drawable becomes the background, showing the variant as its level. */
    public void applyStyle(Drawable style, int variant) {
        style.setLevel(variant);
        setBackground(style);
    }

    /** Shows a background just set in the button's current state at once, without a fade. */
    public void refreshBackground() {
        refreshDrawableState();
        jumpDrawablesToCurrentState();
    }

    public void enableLongClickSelection(Context context, View.OnLongClickListener listener) {
        setPressListeners(listener, new Handler(context.getMainLooper()));
    }

    public void setPressListeners(View.OnLongClickListener listener, Handler handler) {
        setOnTouchListener(new LongClickSelection(this, listener, handler));
    }

    /**
     * Fits the button to a dialog drawn at another scale: its text box is scaled by sizeFactor,
     * its text stretched by textScale, it gets extra padding on all sides, and the container is
     * laid out again.
     */
    public void setup(View container, float sizeFactor, float textScale, int padding) {
        box.sizeScale = sizeFactor;
        box.extraPadding = padding;
        setTextScaleX(textScale);
        box.apply();
        container.requestLayout();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (virtualOn) {
            return mergeDrawableStates(state, new int[] { android.R.attr.state_pressed });
        }
        return pressedStateAware ? state : TextBox.without(state, android.R.attr.state_pressed);
    }
}
