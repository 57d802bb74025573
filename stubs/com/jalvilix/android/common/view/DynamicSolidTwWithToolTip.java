// Replacement for the maker's widget library (com.jalvilix.android.common.view), written from
// this app's callers.
package com.jalvilix.android.common.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A DynamicSolidTextView whose tooltip (shown on a long press or hover) is its own text, which
 * may be too long to read at the size it is fitted to.
 */
public class DynamicSolidTwWithToolTip extends DynamicSolidTextView {

    public DynamicSolidTwWithToolTip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Clears the text and its tooltip before the view is given up or used again. */
    public void recycle() {
        setText(null);
        setTooltipText(null);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        setTooltipText(text.length() == 0 ? null : text);
    }
}
