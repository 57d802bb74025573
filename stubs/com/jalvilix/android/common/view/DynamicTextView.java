// Replacement for the maker's widget library (com.jalvilix.android.common.view), written from
// this app's callers.
package com.jalvilix.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A text view whose text shrinks or grows to fill the view as its size or text changes. */
public class DynamicTextView extends TextView {

    public DynamicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAutoSizeTextTypeWithDefaults(AUTO_SIZE_TEXT_TYPE_UNIFORM);
    }
}
