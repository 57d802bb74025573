// Replacement for the maker's widget library (com.jalvilix.android.common.view), written from
// this app's callers.
package com.jalvilix.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A CustomButton that tells its click listener both when it is pressed and when it is let go, so
 * a sound can play while it is held; isPressed() tells the listener which of the two it is.
 */
public class ReleaseAwareButton extends CustomButton {

    public ReleaseAwareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                performClick();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isPressed()) {
                    setPressed(false);
                    performClick();
                }
                return true;
        }
        return true;
    }
}
