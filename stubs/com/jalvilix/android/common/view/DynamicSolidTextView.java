// Replacement for the maker's widget library (com.jalvilix.android.common.view), written from
// this app's callers.
package com.jalvilix.android.common.view;

import android.content.Context;
import android.util.AttributeSet;

/** A DynamicTextView that keeps its text on one solid line, sized to fit rather than wrapped. */
public class DynamicSolidTextView extends DynamicTextView {

    public DynamicSolidTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxLines(1);
    }
}
