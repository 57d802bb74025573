// Replacement for the maker's widget library (com.jalvilix.android.common.view), written from
// this app's callers.
package com.jalvilix.android.common.view;

import android.content.Context;
import android.util.AttributeSet;

/** A CustomButton whose left, right and top padding are shares of its size. */
public class CustomPaddingButton extends CustomButton {

    public CustomPaddingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLeftPaddingFactor(float factor) {
        box.leftFactor = factor;
        box.apply();
    }

    public void setRightPaddingFactor(float factor) {
        box.rightFactor = factor;
        box.apply();
    }

    public void setTopPaddingFactor(float factor) {
        box.topFactor = factor;
        box.apply();
    }
}
