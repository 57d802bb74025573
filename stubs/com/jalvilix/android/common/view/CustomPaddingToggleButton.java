// Replacement for the maker's widget library (com.jalvilix.android.common.view), written from
// this app's callers.
package com.jalvilix.android.common.view;

import android.content.Context;
import android.util.AttributeSet;

/** A CustomToggleButton that can be set up for the screen and layout mode it sits in. */
public class CustomPaddingToggleButton extends CustomToggleButton {

    public CustomPaddingToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ties the toggle to a screen: it keeps the screen's id as its tag and shows on while the
     * screen is in a layout mode other than 0.
     */
    public void setupLayout(int screenId, int layoutMode) {
        setTag(screenId);
        setChecked(layoutMode != 0);
    }
}
